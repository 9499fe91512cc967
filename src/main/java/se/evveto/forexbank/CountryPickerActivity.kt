/*
 * Shows a searchable list of countries loaded from CurrencyRepository and returns the country the
 * user taps to the activity that launched it. onCreate sets up the toolbar, the recycler and the
 * search bar, then starts the asynchronous fetch. The fetch fills allCountries, the same list the
 * adapter was built with, reorders it and then notifies the adapter. Typing in the search bar
 * filters the list through the adapter's filter. A tap finishes with RESULT_OK, and the up arrow
 * finishes with RESULT_CANCELED.
 */
package se.evveto.forexbank

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.mancj.materialsearchbar.MaterialSearchBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_country_picker.*
import se.evveto.forexbank.adapters.CountryListAdapter
import se.evveto.forexbank.data.model.Country
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.KYCQuestionnaireList
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.extensions.hideKeyboard
import timber.log.Timber
import java.util.Timer
import java.util.TimerTask

class CountryPickerActivity : BaseActivity(), MaterialSearchBar.OnSearchActionListener {

    var questionnaires: KYCQuestionnaireList? = null
    var questionnaireNo: Int = -1

    var cart: CurrencyShoppingCart? = null
    var questionSeqNo = -1
    var selectedAnswer: Int? = null

    /**
     * Handed to the adapter at construction, so the code changes it only in place with clear and
     * add and then calls notifyDataSetChanged, never reassigning it.
     */
    val allCountries: MutableList<Country> = mutableListOf()

    val countryListAdapter =
        CountryListAdapter(
            allCountries,
            true,
            { onCountryClicked(it) }
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_country_picker)

        val icon = getDrawable(R.drawable.information)
        findViewById<Toolbar>(R.id.toolbar).overflowIcon = icon
        findViewById<Toolbar>(R.id.toolbar).showOverflowMenu()
        setSupportActionBar(toolbar)

        setToolBarStyle(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        initializeRecycler()

        fetchAllCountries()

        search_bar.addTextChangeListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                Timber.d("beforeTextChanged")
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                Timber.d("onTextChanged Searching for $s")
                // Cancels the task scheduled by the previous afterTextChanged, so only the task
                // from the latest keystroke can still fire after the delay.
                timer?.cancel()
                countryListAdapter.filter.filter(s)
            }

            private var timer: Timer? = null
            private val delay = Constants.typingFinishedMillis // milliseconds

            override fun afterTextChanged(s: Editable) {
                Timber.d("afterTextChanged")
                Timber.d("afterTextChanged, scheduling timer...")
                // A new Timer is needed each time because a cancelled java.util.Timer rejects
                // further schedule calls with IllegalStateException. The text is read here, on the
                // main thread, and the Timer ends its thread once the task ran.
                val text = s.toString()
                val thisTimer = Timer()
                timer = thisTimer
                thisTimer.schedule(object : TimerTask() {
                    override fun run() {
                        if (!text.isNullOrEmpty()) {
                            Timber.d("afterTextChanged, timer.run, invoking logSearchStore()")
                        }
                        thisTimer.cancel()
                    }
                }, delay)
            }
        })

        search_bar.setOnSearchActionListener(this)

    }

    override fun onStart() {
        super.onStart()
        if (intent.hasExtra("shopping_cart")) {
            this.cart = intent.extras?.getParcelable("shopping_cart")
            Timber.d("onStart: cart = $cart")
        }
        if (intent.hasExtra("questionnaire_no")) {
            // The hasExtra check makes getInt's default of 0 unreachable here, and the elvis falls
            // back to -1 only if extras is null.
            this.questionnaireNo = intent.extras?.getInt("questionnaire_no") ?: -1
            Timber.d("onStart: questionnaireNo = $questionnaireNo")
        }
        if (intent.hasExtra("questionnaires")) {
            this.questionnaires = intent.extras?.getParcelable("questionnaires")
            Timber.d("onStart: questionnaires = $questionnaires")
        }

        // Reset on every onStart, including when the activity returns from the info screens.
        questionSeqNo = 0
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_info, menu)
        return true
    }

    private fun initializeRecycler() {
        // A span count of 1 with vertical orientation makes the grid behave as a single-column
        // list.
        val gridLayoutManager = GridLayoutManager(this, 1)
        gridLayoutManager.orientation = LinearLayoutManager.VERTICAL

        country_recycler.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        country_recycler.layoutManager = gridLayoutManager
        country_recycler.adapter = countryListAdapter
    }

    private fun fetchAllCountries() {

        // Throws if prefs.language is null. The request runs on the io scheduler and is delivered
        // on the main thread, so the list and adapter are only touched on the UI thread.
        CurrencyRepository.getAllCountries(prefs.language!!, transactionCache.jwtToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    Timber.d("fetchAllCountries: Got countries result, length: ${result.size}")
                    allCountries.clear()
                    for (remoteCountry in result) {
                        // countryCode, flagCode and name must all be non-null for each remote
                        // entry, or the non-null assertion throws.
                        val country = Country(
                            remoteCountry.countryCode!!,
                            remoteCountry.flagCode!!,
                            remoteCountry.name!!
                        )
                        Timber.d("fetchAllCountries: adding country: $country")
                        // Skips entries equal to one already added, as judged by Country's equals.
                        if (! allCountries.contains(country)) {
                            allCountries.add(country)
                        }
                    }
                    // Must run before the notify so that the first drawn list already has the
                    // reordered entries.
                    moveHomeMarketsUp()
                    countryListAdapter.notifyDataSetChanged()
                },
                { error ->
                    Timber.e(error, "Could not get countries from backend")

                    showErrorSnackbar(
                        getString(R.string.error_backend_general),
                        this::onBackPressed)
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Keys by countryCode, so a later entry with a repeated code replaces an earlier one. SWE,
     * NOR, DNK and FIN then go first in that order, each with a built-in fallback if the backend
     * lacked it. The rest follow in insertion order, because mutableMapOf keeps it. For example,
     * [DEU, NOR, FRA] becomes [SWE*, NOR, DNK*, FIN*, DEU, FRA], where * marks a fallback. An
     * empty fetch still yields those four.
     */
    private fun moveHomeMarketsUp() {
        val map = mutableMapOf<String, Country>()
        for (country in allCountries) {
            map.put(country.countryCode, country)
        }
        allCountries.clear()
        allCountries.add(map.get("SWE") ?: Country("SWE", "se", "Sverige"))
        map.remove("SWE")
        allCountries.add(map.get("NOR") ?: Country("NOR", "no", "Norge"))
        map.remove("NOR")
        allCountries.add(map.get("DNK") ?: Country("DNK", "dk", "Danmark"))
        map.remove("DNK")
        allCountries.add(map.get("FIN") ?: Country("FIN", "fi", "Finland"))
        map.remove("FIN")

        allCountries.addAll(map.values)
    }

    private fun onCountryClicked(country: Country) {
        Timber.d("onCountryClicked: User clicked on: $country")

        finishOK(country)
    }

    /**
     * The caller reads the chosen country from the "selected_country" extra of the result intent.
     */
    private fun finishOK(country: Country) {
        val intent = Intent()
        intent.putExtra("selected_country", country)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
    /**
     * Sends an empty intent with RESULT_CANCELED, so a caller can tell an explicit back from a
     * pick.
     */
    private fun finishCancel() {
        val intent = Intent()
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Returns true for the items it handles itself and delegates unknown ids to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_settings -> {
                // Settings item is consumed without further action
                true
            }
            R.id.action_about_gdpr -> {
                launchAboutGDPR()
            }
            R.id.action_about_reservations -> {
                launchAboutReservations()
            }
            android.R.id.home -> {
                // User clicked the back / up arrow
                finishCancel()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun launchAboutGDPR(): Boolean {
        val intent = Intent(this, GDPRActivity::class.java).apply {
        }
        // With a negative request code, startActivityForResult delivers no result back, so the
        // info screen acts like a plain startActivity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, -1, null)
        } else{
            startActivityForResult(intent, -1)
        }
        return true
    }

    private fun launchAboutReservations(): Boolean {
        val intent = Intent(this, AboutReservationsActivity::class.java).apply {
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, -1, null)
        } else{
            startActivityForResult(intent, -1)
        }
        return true
    }

    //region MaterialSearchBarListener

    /**
     * Implementation of required methods of the MaterialSearchBarListener
     */
    override fun onSearchStateChanged(enabled: Boolean) {

    }

    /**
     * Only hides the keyboard, because filtering already happens on every text change.
     */
    override fun onSearchConfirmed(text: CharSequence?) {
        hideKeyboard()
    }

    override fun onButtonClicked(buttonCode: Int) {

    }

    //endregion

}
