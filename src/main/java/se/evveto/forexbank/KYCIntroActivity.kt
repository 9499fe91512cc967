/*
 * Introduces the KYC questionnaire by showing the questions of the passed-in questionnaire list in
 * a single-column list. On continue it hands the cart, questionnaires, questionnaire number and
 * first question sequence number to the query screen. onCreate sets up the toolbar and the list's
 * layout manager; onStart then reads the intent extras and builds the adapter, so the list is
 * filled only after both have run. The toolbar's overflow menu opens information screens, and the
 * up button closes this screen.
 */
package se.evveto.forexbank

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import se.evveto.forexbank.adapters.KycFormAdapter
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.KYCQuestionnaireList
import se.evveto.forexbank.util.Analytics
import timber.log.Timber

class KYCIntroActivity : BaseActivity() {

    var cart: CurrencyShoppingCart? = null
    lateinit var kycAdapter: KycFormAdapter
    /**
     * Both numbers start at -1; questionnaireNo stays -1 when the intent carries no questionnaire
     * number, and is forwarded unchanged.
     */
    var questionnaireNo: Int = -1
    var questionnaires: KYCQuestionnaireList? = null
    var questionSeqNo: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_intro)
        // The overflow button shows the information drawable, since the overflow menu holds the
        // info entries inflated in onCreateOptionsMenu.
        findViewById<Toolbar>(R.id.toolbar).overflowIcon = getDrawable(R.drawable.information)
        findViewById<Toolbar>(R.id.toolbar).showOverflowMenu()
        setSupportActionBar(findViewById(R.id.toolbar))
        setToolBarStyle(findViewById(R.id.toolbar))
        initializeRecycler()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val button = findViewById<Button>(R.id.continue_button)
        button.setOnClickListener { _ ->
            launchNextActivity()
        }
    }

    override fun onStart() {
        super.onStart()
        Analytics.logKYCInitiated()

        if (intent.hasExtra("shopping_cart")) {
            val extras = intent.extras
            cart = extras?.getParcelable("shopping_cart")
            Timber.d("onStart: cart = $cart")
        }

        if (intent.hasExtra("questionnaire_no")) {
            val extras = intent.extras
            questionnaireNo = extras?.getInt("questionnaire_no") ?: -1
            Timber.d("onStart: questionnaireNo = $questionnaireNo")
        }

        if (intent.hasExtra("questionnaires")) {
            val extras = intent.extras
            questionnaires = extras?.getParcelable("questionnaires")
            Timber.d("onStart: questionnaires = $questionnaires")
        }

        // This is reset on every start, so returning from the query screen and continuing again
        // sends sequence number 1 rather than 2.
        questionSeqNo = 0

        // Requires the questionnaires extra; without it the !! throws. A new adapter is built on
        // each start from the freshly read list.
        kycAdapter = KycFormAdapter(questionnaires!!)

        findViewById<RecyclerView>(R.id.kyc_recycler).adapter = kycAdapter
        kycAdapter.notifyDataSetChanged()
    }


    private fun initializeRecycler() {
        // A one-span grid in vertical orientation lays the items out like a vertical list.
        val gridLayoutManager = GridLayoutManager(this, 1)
        gridLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.kyc_recycler).layoutManager = gridLayoutManager
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_info, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about_gdpr -> launchAboutGDPR()
            R.id.action_about_reservations -> launchAboutReservations()
            // Consumed without any action.
            R.id.action_settings -> true
            // Up navigation finishes this activity, returning to whichever screen started it.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns true so it can serve directly as a when result meaning the menu item was handled.
     */
    private fun launchAboutGDPR(): Boolean {
        val intent = Intent(this, GDPRActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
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

    private fun launchNextActivity() {
        val intent = Intent(this, KYCQueriesActivity::class.java).apply {
            putExtra("shopping_cart", cart)
            putExtra("questionnaires", questionnaires)
            putExtra("questionnaire_no", questionnaireNo)
            // Pre-increment: with questionSeqNo at 0 after onStart, the query screen receives 1
            // and the field becomes 1.
            putExtra("question_seq_no", ++questionSeqNo)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, -1, null)
        } else {
            startActivityForResult(intent, -1)
        }
    }
}
