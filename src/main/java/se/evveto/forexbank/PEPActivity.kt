/*
 * Runs a screen that asks two yes/no questions (the customer and a related person) and collects
 * one to three citizenships, and only then enables the Done button. onStart reads the shopping
 * cart and questionnaire data from the launching intent. Countries are added through
 * CountryPickerActivity, which uses request code 8, and are removed by a left swipe that can be
 * undone from a snackbar. On Done, the selected countries are sent to CurrencyRepository in the
 * background, the answers and countries are written into the cart, and everything is forwarded to
 * KYCDoneActivity.
 */
package se.evveto.forexbank

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_pep.*
import se.evveto.forexbank.adapters.SimpleCountryAdapter
import se.evveto.forexbank.data.model.Country
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.KYCQuestionnaireList
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.remote.Citizenships
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.SimpleCountryTouchHelper
import timber.log.Timber

/**
 * Implements the swipe listener so that SimpleCountryTouchHelper can report swiped rows back to
 * onSwiped.
 */
class PEPActivity : BaseActivity(), SimpleCountryTouchHelper.RecyclerItemTouchHelperListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pep)

        // The information drawable replaces the toolbar's overflow icon, so the GDPR and
        // reservations menu opens from that icon.
        val icon = getDrawable(R.drawable.information)

        toolbar.overflowIcon = icon
        toolbar.showOverflowMenu()

        setSupportActionBar(toolbar)
        setToolBarStyle(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        initializeRecycler()
        setupClickListeners()
    }

    override fun onStart() {
        super.onStart()
        Analytics.logPEPInitiated()
        // Extras are read in onStart, not onCreate, so they are read again each time the activity
        // becomes visible; an absent key leaves the field as it was.
        if (intent.hasExtra("shopping_cart")) {
            cart = intent.extras?.getParcelable("shopping_cart")
            Timber.d("onStart: cart = $cart")
        }
        if (intent.hasExtra("questionnaire_no")) {
            // -1 is the fallback when the extras bundle is null.
            questionnaireNo = intent.extras?.getInt("questionnaire_no") ?: -1
            Timber.d("onStart: questionnaires = $questionnaires")
        }
        if (intent.hasExtra("questionnaires")) {
            questionnaires = intent.extras?.getParcelable<KYCQuestionnaireList>("questionnaires")
            Timber.d("onStart: questionnaires = $questionnaires")
        }
        // Re-checks completion on every start, so the Done state matches whatever answers and
        // countries are currently held.
        setDoneButtonEnabledState(isCompleted())
    }

    private fun setupClickListeners() {
        // The answer to each question lives only in which of its two check views is VISIBLE. Each
        // yes/no pair is kept mutually exclusive, and completion is re-evaluated after every tap.
        pep_yes_layout.setOnClickListener {
            pep_yes_checked.visibility = View.VISIBLE
            pep_no_checked.visibility = View.INVISIBLE
            setDoneButtonEnabledState(isCompleted())
        }

        pep_no_layout.setOnClickListener {
            pep_no_checked.visibility = View.VISIBLE
            pep_yes_checked.visibility = View.INVISIBLE
            setDoneButtonEnabledState(isCompleted())
        }

        relatedpep_yes_layout.setOnClickListener {
            related_pep_yes_checked.visibility = View.VISIBLE
            related_pep_no_checked.visibility = View.INVISIBLE
            setDoneButtonEnabledState(isCompleted())
        }

        related_pep_no_layout.setOnClickListener {
            related_pep_no_checked.visibility = View.VISIBLE
            related_pep_yes_checked.visibility = View.INVISIBLE
            setDoneButtonEnabledState(isCompleted())
        }

        // The save request runs asynchronously, so the next screen is launched without waiting for
        // it to succeed or fail.
        pep_done_button.setOnClickListener {
            saveCitizenships()
            Analytics.logPEPCompleted()
            launchNextActivity()
        }

        fab.setOnClickListener {
            launchCountryPickerActivity()
        }
    }

    /**
     * A disabled button is also dimmed to 20% opacity so the disabled state is visible.
     */
    private fun setDoneButtonEnabledState(enable: Boolean) {
        pep_done_button.isEnabled = enable
        if (enable) {
            pep_done_button.alpha = 1f
        } else {
            pep_done_button.alpha = 0.2f
        }
    }

    private fun isCompleted(): Boolean {

        val hasAnsweredPepQuestion = pep_yes_checked.visibility == View.VISIBLE || pep_no_checked.visibility == View.VISIBLE
        val hasAnsweredRelatedPepQuestion = related_pep_yes_checked.visibility == View.VISIBLE || related_pep_no_checked.visibility == View.VISIBLE
        // Exactly 1 to 3 countries are accepted: with both questions answered, 0 countries gives
        // false and 2 gives true.
        val hasCitizenships = citizenShips.size in 1..3

        return hasAnsweredPepQuestion && hasAnsweredRelatedPepQuestion && hasCitizenships
    }

    /**
     * Filled from the launching intent and handed on unchanged, except that launchNextActivity
     * writes the PEP flag and citizenships into the cart.
     */
    var cart: CurrencyShoppingCart? = null
    var questionnaires: KYCQuestionnaireList? = null
    var questionnaireNo: Int = -1
    var simpleCountryAdapter: SimpleCountryAdapter? = null
    /**
     * The list the activity holds; the adapter is rebuilt from it on every updateUI call.
     */
    val citizenShips: MutableList<Country> = ArrayList()

    /**
     * Builds a fresh adapter over the current list each time instead of updating the old one. The
     * add button is shown only while fewer than 3 countries are held, which keeps the picker from
     * exceeding the limit in isCompleted. The Done state follows the list, so a swipe or an undo
     * re-checks it.
     */
    private fun updateUI() {
        setDoneButtonEnabledState(isCompleted())
        simpleCountryAdapter = SimpleCountryAdapter(citizenShips)
        citizenship_recycler.adapter = simpleCountryAdapter
        simpleCountryAdapter?.notifyDataSetChanged()
        if (citizenShips.size < 3) {
            fab.show()
        } else {
            fab.hide()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 8 is the request code used by launchCountryPickerActivity; the other launches pass -1,
        // so their results never arrive here.
        if (requestCode == Constants.PICK_COUNTRY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra yields null, which addCitizenship ignores.
                addCitizenship(data?.getParcelableExtra<Country>("selected_country"))
            } else if (resultCode == Activity.RESULT_CANCELED) {
                updateUI()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Null and countries already in the list, as judged by Country equality, are skipped. The Done
     * state and the list view are refreshed either way.
     */
    private fun addCitizenship(citizenship: Country?) {
        Timber.d("addCitizenship: Adding $citizenship")
        if (citizenship != null && !citizenShips.contains(citizenship)) {
            citizenShips.add(citizenship)
        }
        setDoneButtonEnabledState(isCompleted())
        updateUI()
    }

    private fun initializeRecycler() {
        citizenship_recycler.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // A one-column vertical grid, so the rows stack like a plain list.
        citizenship_recycler.layoutManager = GridLayoutManager(this, 1).apply { orientation = RecyclerView.VERTICAL }
        citizenship_recycler.itemAnimator = DefaultItemAnimator()

        // Only left swipes are enabled and drag directions are 0, so rows can be dismissed but not
        // reordered.
        val itemTouchHelperCallback = SimpleCountryTouchHelper(0, ItemTouchHelper.LEFT, this)
        ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(citizenship_recycler)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        if (viewHolder is SimpleCountryAdapter.ViewHolder) {
            // The name, item and index are captured before removal, so the snackbar text and the
            // undo action still refer to the removed row.
            val name = citizenShips[viewHolder.adapterPosition].name
            val deletedItem = citizenShips[viewHolder.adapterPosition]
            val deletedIndex = viewHolder.adapterPosition

            simpleCountryAdapter?.removeItem(viewHolder.adapterPosition)
            updateUI()

            val snackbarMessage = String.format(getString(R.string.snackbar_swipe_removed_country), name)
            val snackbarUndo = getString(R.string.snackbar_swipe_removed_currency_undo)

            val snackbar = Snackbar.make(coordinator, snackbarMessage, Snackbar.LENGTH_LONG)
            // Undo puts the same Country back at its original index through the adapter and then
            // redraws.
            snackbar.setAction(snackbarUndo) {
                simpleCountryAdapter?.restoreItem(deletedItem, deletedIndex)
                updateUI()
            }

            snackbar.setActionTextColor(Color.YELLOW)
            snackbar.show()
        }
    }

    /**
     * True only when "yes" is selected; an unanswered question counts as false.
     */
    private fun isPep(): Boolean {
        return pep_yes_checked.visibility == View.VISIBLE
    }

    private fun isRelatedPep(): Boolean {
        return related_pep_yes_checked.visibility == View.VISIBLE
    }

    /**
     * Failures are logged and shown in an error snackbar but do not stop the flow. The
     * subscription is added to compositeDisposable.
     */
    private fun saveCitizenships() {
        Timber.d("saveCitizenships: $citizenShips")
        val citizenships = createListOfCitizenships()
        showProgressSnackbar(getString(R.string.message_saving_citizenship))
        // The network call runs on the io scheduler and its results are handled on the main
        // thread, where the snackbars can be touched.
        CurrencyRepository.sendCitizenships(transactionCache.jwtToken, citizenships)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Timber.d("Saved citizenships ${it.citizenships}")
                            hideProgressSnackbar()
                        },
                        {
                            Timber.e(it, "Could not save citizenships")
                            hideProgressSnackbar()
                            showErrorSnackbar(getString(R.string.error_saving_citizenship))
                        }
                ).addTo(compositeDisposable)
    }

    /**
     * Each Country contributes its flagCode as one CountryCode, keeping the list order, so two
     * countries give two codes.
     */
    private fun createListOfCitizenships(): Citizenships {
        val countryCodes: MutableList<Citizenships.CountryCode> = citizenShips
                .map { Citizenships.CountryCode(it.flagCode) }
                .toMutableList()
        return Citizenships(countryCodes)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_info, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about_gdpr -> {
                launchAboutGDPR()
            }
            R.id.action_about_reservations -> {
                launchAboutReservations()
            }
            R.id.action_settings -> {
                // The settings item is consumed without any action.
                true
            }
            // The toolbar's up arrow simply closes this screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun launchAboutGDPR(): Boolean {
        val intent = Intent(this, GDPRActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // A negative request code starts the activity without expecting a result. The SDK
            // branch only chooses whether to pass an options bundle.
            startActivityForResult(intent, -1, null)
        } else {
            startActivityForResult(intent, -1)
        }
        return true
    }

    private fun launchAboutReservations(): Boolean {
        val intent = Intent(this, AboutReservationsActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, -1, null)
        } else {
            startActivityForResult(intent, -1)
        }
        return true
    }

    private fun launchCountryPickerActivity() {
        val intent = Intent(this, CountryPickerActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, Constants.PICK_COUNTRY_REQUEST_CODE, null)
        } else {
            startActivityForResult(intent, Constants.PICK_COUNTRY_REQUEST_CODE)
        }
    }

    private fun launchNextActivity() {
        // A customer counts as PEP if either question was answered yes; with a null cart these
        // writes are skipped and a null cart is forwarded.
        cart?.customerIsPep = isPep() || isRelatedPep()
        cart?.citizenships = citizenShips
        Timber.d("launchNextActivity: cart = $cart")
        // The questionnaire extras are passed on under the same keys this activity reads in
        // onStart.
        val intent = Intent(this, KYCDoneActivity::class.java).apply {
            putExtra("shopping_cart", cart)
            putExtra("questionnaires", questionnaires)
            putExtra("questionnaire_no", questionnaireNo)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, -1, null)
        } else {
            startActivityForResult(intent, -1)
        }
    }
}
