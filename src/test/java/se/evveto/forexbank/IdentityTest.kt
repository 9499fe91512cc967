/*
 * Tests of the identification path: BankID sign-in, the KYC question screens, the PEP and
 * citizenship screen, and the way a held, expired or missing token decides where BankIDActivity
 * goes. Each test starts signed out with Swedish prefs. follow() moves from one started intent to
 * the next, parcelling each intent as the system would. Results on the backend are read from
 * /admin/state, and signIn() gets a token straight from the backend for tests that need one
 * without running the screens.
 */
package se.evveto.forexbank

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_bankid.*
import kotlinx.android.synthetic.main.activity_country_picker.*
import kotlinx.android.synthetic.main.activity_pep.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.evveto.forexbank.adapters.KycFormAdapter
import se.evveto.forexbank.data.model.Alternative
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.DeliveryMethod
import se.evveto.forexbank.data.model.KYCQuestionnaire
import se.evveto.forexbank.data.model.KYCQuestionnaireList
import se.evveto.forexbank.data.model.NamedOption
import se.evveto.forexbank.data.model.OrderItem
import se.evveto.forexbank.data.model.Question
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64

class IdentityTest : AppTest() {

    /**
     * The transaction cache is held by the application and outlives a single test, so the token
     * and proof are cleared before each one.
     */
    @Before
    fun signedOut() {
        ForexBankApplication.prefs!!.apply { market = "SWE"; homeCurrency = "SEK"; language = "sv" }
        ForexBankApplication.transactionCache.jwtToken = ""
        ForexBankApplication.transactionCache.kycProof = ""
    }

    /**
     * Reads the backend record with a GET rather than the POST that Backend.admin sends.
     */
    private fun state() = Backend.server.call("GET", "/admin/state", null, "").body

    /** A cart paid by card, as the payment method screen sends it on the store path. */
    private fun cart() = CurrencyShoppingCart("SEK").apply {
        // A single line of 100 EUR for 1150 SEK. The payment method holds the display name Kort,
        // as the card option is named in the first test.
        addItem(OrderItem("EUR", "EUR", "Euro", "EUZ", "Euroområdet", "eu", 100.0, 1150.0))
        paymentMethod = "Kort"
    }

    /**
     * The controller is returned unstarted so that each test chooses which lifecycle steps to run.
     */
    private fun bankId() = Robolectric.buildActivity(BankIDActivity::class.java,
        Intent().putExtra("shopping_cart", cart()))

    /** Waits for [from] to start [type], then starts that screen from the intent, parcelled as the system hands it over. */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // The test waits for any start, then fails if the started screen is not of the expected
        // type.
        waitFor(type.simpleName) { startedBy(from) != null }
        // Dequeuing the intent means that a later follow or startedBy sees only the starts after
        // this one.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, parcelled(intent)).setup().get()
    }

    private fun row(list: RecyclerView, position: Int): View {
        // Robolectric does not lay the list out on its own. Measuring it unspecified and laying it
        // out at 1080 by 4000 pixels binds the rows, and a position with no bound row makes the !!
        // throw.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Opens the country picker from the PEP screen's button, searches for one country, and hands
     * the chosen row back to the PEP screen.
     */
    private fun pickCountry(pep: PEPActivity, search: String) {
        pep.fab.performClick()
        val picker = follow(pep, CountryPickerActivity::class.java)
        waitFor("countries") { picker.countryListAdapter.itemCount > 4 }
        picker.countryListAdapter.filter.filter(null) // no text: every country, by name
        // The test waits until the adapter holds the full list sorted by name, so the search
        // starts from every country.
        waitFor("every country") { picker.countryListAdapter.countries == picker.allCountries.sortedBy { it.name } }
        picker.search_bar.setText(search)
        // The search text must leave exactly one country.
        waitFor("search") { picker.countryListAdapter.itemCount == 1 }
        row(picker.country_recycler, 0).performClick()
        // The picker's result goes back to the PEP screen unparcelled.
        shadowOf(pep).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun newCustomerIsIdentifiedAndReachesTheOrderSummary() {
        // Card is the store pickup's only payment here, so the payment screen takes it and opens BankID.
        ForexBankApplication.prefs!!.maxOrderValue = 25000f
        val payment = Robolectric.buildActivity(PaymentMethodActivity::class.java, Intent().putExtra("shopping_cart", cart().apply {
            deliveryMethod = DeliveryMethod(deliveryMethodId = "deliveryStore", deliveryMethodName = "Store")
            paymentMethodsAvailable = mutableMapOf("paymentCard" to NamedOption("Kort", "Betala med kort"))
        })).setup().get()
        val bankId = follow(payment, BankIDActivity::class.java)
        // No BankID app is installed in this test, and tapping the button brings up the QR code.
        bankId.bankid_button.performClick()
        waitFor("QR code") { bankId.bankid_qr_code.visibility == View.VISIBLE }
        // screen is reassigned as each KYC screen follows the one before it.
        var screen: Activity = follow(bankId, KYCIntroActivity::class.java)
        // A finished sign-in leaves a Bearer token and puts the signed-in person's name into
        // prefs.
        assertTrue(ForexBankApplication.transactionCache.jwtToken.startsWith("Bearer "))
        assertEquals("Anna Andersson", ForexBankApplication.prefs!!.sparName)
        screen.findViewById<View>(R.id.continue_button).performClick()
        // Each question gets its first alternative. The loop stops when a question screen starts
        // anything other than another question screen, and follow() then insists that it is
        // PEPActivity.
        while (true) {
            screen = follow(screen, KYCQueriesActivity::class.java)
            row(screen.findViewById(R.id.options_recycler), 0).performClick()
            waitFor("next") { startedBy(screen) != null }
            if (startedBy(screen)!!.component!!.className != KYCQueriesActivity::class.java.name) break
        }
        val pep = follow(screen, PEPActivity::class.java)
        // By this point the backend holds the KYC proof under the signed-in person's number.
        assertTrue(state().contains("\"kycHashes\":{\"199001011239\":\"${ForexBankApplication.transactionCache.kycProof}\"}"))
        // Answers no to both PEP questions and adds Norway as a citizenship, which turns done on.
        pep.pep_no_layout.performClick()
        pep.related_pep_no_layout.performClick()
        pickCountry(pep, "Norge")
        pep.pep_done_button.performClick()
        val done = follow(pep, KYCDoneActivity::class.java)
        // The backend stores the citizenship under the lowercase code no, while the cart below
        // carries NOR.
        waitFor("citizenships") { state().contains("\"citizenships\":{\"199001011239\":[{\"countryCode\":\"no\"}]}") }
        done.findViewById<View>(R.id.done_button).performClick()
        val summary = startedBy(done)!!
        assertEquals(OrderSummaryActivity::class.java.name, summary.component!!.className)
        // The summary's cart carries the identified name and the chosen citizenship.
        val cart = summary.getParcelableExtra<CurrencyShoppingCart>("shopping_cart")!!
        assertEquals("Anna Andersson", cart.contactInformation!!.fullName)
        assertEquals(listOf("NOR"), cart.citizenships.map { it.countryCode })
        // The screen that started BankID for a result, the payment method screen (request 2) here or the delivery
        // method screen (request 6), gets the identified cart.
        assertEquals(Activity.RESULT_OK, shadowOf(bankId).resultCode)
        returnTo(payment, bankId)
        assertEquals("Anna Andersson", payment.cart!!.contactInformation!!.fullName)
    }

    @Test
    fun bankIdRefusalsShowTheirMessage() {
        // A customer too young for online orders, with the BankID app on the phone.
        Backend.admin("/admin/bankid?person=201201011232")
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.bankid.bus" })
        val bankId = bankId().setup().get()
        bankId.bankid_button.performClick()
        waitFor("BankID app") { startedBy(bankId) != null }
        assertTrue(shadowOf(bankId).nextStartedActivity.dataString!!.startsWith("bankid:///?autostarttoken="))
        // The backend refuses the young person set above, and the screen reports it in its error
        // snackbar.
        waitFor("exit code") { bankId.errorSnackbar != null }
        assertEquals(bankId.getString(R.string.online_order_not_allowed_too_young),
            bankId.errorSnackbar!!.view.findViewById<TextView>(R.id.snackbar_text).text.toString())
        // The snackbar's action leads back to MainActivity, and no token is kept.
        bankId.errorSnackbar!!.view.findViewById<View>(R.id.snackbar_action).performClick()
        assertEquals(MainActivity::class.java.name, startedBy(bankId)!!.component!!.className)
        assertEquals("", ForexBankApplication.transactionCache.jwtToken)
    }

    @Test
    fun doneNeedsACitizenship() {
        // The PEP screen is started directly, with the cart and no questionnaires.
        val pep = Robolectric.buildActivity(PEPActivity::class.java, Intent().putExtra("shopping_cart", cart())).setup().get()
        pep.pep_no_layout.performClick()
        pep.related_pep_no_layout.performClick()
        // No to both PEP questions is not enough: done also needs at least one citizenship.
        assertFalse(pep.pep_done_button.isEnabled)
        signIn()
        pickCountry(pep, "Danmark")
        assertTrue(pep.pep_done_button.isEnabled)
        // Calls the screen's swipe handler directly, with the arguments SimpleCountryTouchHelper
        // hands its listener for a left swipe on the first row. Removing the only citizenship
        // turns done off.
        pep.onSwiped(pep.citizenship_recycler.getChildViewHolder(row(pep.citizenship_recycler, 0)), ItemTouchHelper.LEFT, 0)
        assertFalse(pep.pep_done_button.isEnabled)
        // The snackbar's undo action restores the citizenship, and done turns back on.
        waitFor("undo") { pep.coordinator.findViewById<View>(R.id.snackbar_action) != null }
        pep.coordinator.findViewById<View>(R.id.snackbar_action).performClick()
        assertTrue(pep.pep_done_button.isEnabled)
    }

    /** Signs in at the stand-in as the BankID app would, and keeps the token as BankIDActivity does. */
    private fun signIn() {
        Backend.server.call("POST", "/v1/bankid/orders", null, "")
        repeat(2) { Backend.server.call("GET", "/v1/bankid/orders/B-1", null, "") }
        val reply = Backend.server.call("GET", "/v1/bankid/tokens/C-B-1", null, "").body
        ForexBankApplication.transactionCache.jwtToken = "Bearer " + Regex("\"token\":\"([^\"]+)").find(reply)!!.groupValues[1]
    }

    @Test
    fun rules() {
        // An expired token is no sign-in: the customer identifies again.
        val expired = "{\"expireDate\":\"${Instant.now().minusSeconds(60).truncatedTo(ChronoUnit.SECONDS)}\"}"
        // Only the middle part of the token is meaningful: URL-safe Base64 of JSON whose
        // expireDate lies a minute in the past, to the second.
        ForexBankApplication.transactionCache.jwtToken = "Bearer e30." + Base64.getUrlEncoder().encodeToString(expired.toByteArray()) + ".x"
        // With only an expired token, the screen starts nothing, so the customer must sign in
        // again.
        assertEquals(null, startedBy(bankId().setup().get()))
        // One that holds goes on when its KYC check answers, to the questions not answered yet, and once.
        signIn()
        // The screen is only created and started. With a valid token it starts nothing until the
        // backend's KYC check answers, and then it opens KYCIntroActivity because nothing has been
        // answered yet.
        val signedIn = bankId().create().start().get()
        assertNull(startedBy(signedIn))
        waitFor("the KYC check") { startedBy(signedIn) != null }
        assertEquals(KYCIntroActivity::class.java.name, shadowOf(signedIn).nextStartedActivity.component!!.className)
        // Answered questionnaires handed in go on to the summary at once, and only once though signed in.
        val question = Question(1, "Syfte?", listOf(Alternative(1, "Resa"), Alternative(2, "Gåva"), Alternative(3, "Annat")), 2)
        val questionnaires = KYCQuestionnaireList(mutableListOf(KYCQuestionnaire(listOf(question), "CS-1", "FX", "CounterService")))
        // The handed-in list already has its question answered (selected 2), so BankID goes
        // straight to OrderSummaryActivity.
        val handedIn = Robolectric.buildActivity(BankIDActivity::class.java,
            parcelled(Intent().putExtra("shopping_cart", cart()).putExtra("questionnaires", questionnaires))).create().start().get()
        assertEquals(OrderSummaryActivity::class.java.name, shadowOf(handedIn).nextStartedActivity.component!!.className)
        // After settling, neither screen has started anything more, so each one moves on only
        // once.
        settle()
        assertNull(startedBy(signedIn) ?: startedBy(handedIn))

        // A question answered before shows its answer, alternative id 2, checked when the screen comes back.
        val queries = Robolectric.buildActivity(KYCQueriesActivity::class.java, Intent().putExtra("questionnaires", questionnaires)
            .putExtra("questionnaire_no", 0).putExtra("question_seq_no", 1)).setup().stop().restart().start().resume()
        // Rows 0 to 2 hold alternatives 1 to 3 in list order, so only the second row shows its
        // check after the stop and restart.
        val checked = (0..2).map { row(queries.get().findViewById(R.id.options_recycler), it)
            .findViewById<View>(R.id.checked_indicator).visibility == View.VISIBLE }
        assertEquals(listOf(false, true, false), checked)

        // Two answers tapped within the wait move on once: to question 2, with the answer tapped last.
        val unanswered = KYCQuestionnaireList(mutableListOf(KYCQuestionnaire(listOf(question.copy(selectedAnswerId = null),
            question.copy(id = 2, selectedAnswerId = null)), "CS-1", "FX", "CounterService")))
        // Question 1 of 2, with neither answered. The screen moves on after a wait, so two quick
        // taps can both land first.
        val first = Robolectric.buildActivity(KYCQueriesActivity::class.java, Intent().putExtra("questionnaires", unanswered)
            .putExtra("questionnaire_no", 0).putExtra("question_seq_no", 1)).setup().get()
        // Taps the first row and then the third row before the screen moves on.
        row(first.findViewById(R.id.options_recycler), 0).performClick()
        row(first.findViewById(R.id.options_recycler), 2).performClick()
        // settle() gives a second start time to appear. The checks then show a single start:
        // question 2, carrying alternative 3 from the last tap.
        waitFor("the next question") { startedBy(first) != null }
        settle()
        val next = shadowOf(first).nextStartedActivity
        assertEquals(2, next.getIntExtra("question_seq_no", 0))
        assertEquals(3, next.getParcelableExtra<KYCQuestionnaireList>("questionnaires")!!.questionnaireList[0].questions[0].selectedAnswerId)
        assertNull(startedBy(first))

        // A row that showed a completed questionnaire shows no check once it is reused for one not completed.
        val adapter = KycFormAdapter(KYCQuestionnaireList(mutableListOf(questionnaires.questionnaireList[0], unanswered.questionnaireList[0])))
        // A single holder is bound twice, first to the completed form and then to the unanswered
        // one, as a reused row would be.
        val holder = adapter.onCreateViewHolder(FrameLayout(first), 0)
        val check = holder.itemView.findViewById<ImageView>(R.id.check)
        adapter.onBindViewHolder(holder, 0)
        waitFor("the check") { check.drawable != null }
        // The check image loads asynchronously, so settle() lets any late load land before the
        // test asserts that the rebound row has no check.
        adapter.onBindViewHolder(holder, 1)
        settle()
        assertNull(check.drawable)
    }
}
