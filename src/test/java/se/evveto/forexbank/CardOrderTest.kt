/*
 * Tests of OrderSummaryActivity against the backend that Backend runs. summary() sets up the state
 * the earlier screens leave behind: it puts prefs in place, signs in and answers KYC through
 * direct backend calls, then starts the screen with a parcelled two-line cart. pay() taps continue
 * and then runs PiaActivity, which answers paid or unpaid according to the payByTest flag. Each
 * test checks the screens it reaches, and it checks the orders through the JSON that /admin/state
 * returns.
 */
package se.evveto.forexbank

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.R.id.snackbar_text
import eu.quamera.pia.ui.main.PiaActivity
import eu.quamera.pia.ui.main.payByTest
import kotlinx.android.synthetic.main.activity_order_summary.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import se.evveto.forexbank.data.model.ContactInformation
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.DeliveryMethod
import se.evveto.forexbank.data.model.OrderItem
import se.evveto.forexbank.data.model.Price
import se.evveto.forexbank.data.model.TransactionCache
import se.evveto.forexbank.util.NumberFormatUtil

/** The card order from the order summary: sent with the sign-in token and KYC proof, paid through PiaSDK. */
class CardOrderTest : AppTest() {

    /**
     * The paid flag lives on PiaActivity's class rather than on any one activity, so it outlasts a
     * test unless it is reset here.
     */
    @After
    fun unpaid() = payByTest(false)

    /**
     * Returns only the reply body. auth carries the Bearer token for the calls that need a
     * sign-in.
     */
    private fun call(method: String, path: String, auth: String? = null, body: String = "") =
        Backend.server.call(method, path, auth, body).body

    /**
     * Takes the first value of the field anywhere in the JSON text, quoted or not, up to the next
     * quote, comma or brace, so "orderId":"B-1" gives B-1. The !! throws if the field is absent.
     */
    private fun String.field(name: String) = Regex("\"$name\":\"?([^\",}]+)").find(this)!!.groupValues[1]

    /**
     * The backend's record as JSON text: orders with their status, sold flag and line items, and
     * the KYC proofs it has seen.
     */
    private fun state() = Backend.admin("/admin/state").body

    /** The summary's lifecycle, as summary() made it. */
    private lateinit var screen: ActivityController<OrderSummaryActivity>

    /** The line that [homeAmount] SEK of [code] gives at the stand-in's rates, rounded and priced as the cart does it. */
    private fun line(code: String, homeAmount: Double) = call("GET", "/v1/exchangeRates/SWE-SEK-$code/rounded?amount=$homeAmount").let {
        // The backend's rounded target amount becomes the line's amount, and its SEK cost becomes
        // the estimated price. The names and codes all reuse the code, and the flag takes its
        // first two letters in lowercase, so GBP gives gb.
        OrderItem("SWE-SEK-$code", code, code, code, code, code.take(2).toLowerCase(),
            it.field("resultingTargetCurrencyAmount").toDouble(), it.field("resultingSourceCurrencyAmount").toDouble())
    }

    /**
     * The summary of a postal order of 255 EUR and 145 GBP paid by card, as the first start, the cart, the delivery
     * choice, BankID, the KYC questions and the payment choice leave the prefs, the TransactionCache and the cart.
     */
    private fun summary(phone: String = "070-123 45 67"): OrderSummaryActivity {
        // These are also the market and home currency that make up the SWE-SEK rate ids that
        // line() asks for.
        ForexBankApplication.prefs!!.apply { market = "SWE"; language = "sv"; homeCurrency = "SEK"; homeFlag = "se" }
        // The order is polled twice before its token is fetched under C- plus the order id, as
        // signIn() in IdentityTest also does.
        val bankId = call("POST", "/v1/bankid/orders").field("orderId")
        repeat(2) { call("GET", "/v1/bankid/orders/$bankId") }
        // The Bearer prefix is kept with the token, which is the form the real BankID flow leaves
        // in TransactionCache.
        TransactionCache.jwtToken = "Bearer " + call("GET", "/v1/bankid/tokens/C-$bankId").field("token")
        // The forms are fetched but the reply is not read. The answers below name form CS-1
        // directly.
        call("GET", "/v1/kyc/questionForms", TransactionCache.jwtToken)
        // Each of questions 1 to 3 gets alternative 1. A Kotlin list prints as [a, b, c], so it
        // forms a JSON array. The hash in the reply is the proof that the order must carry.
        TransactionCache.kycProof = call("POST", "/v1/kyc/answers", TransactionCache.jwtToken,
            "[{\"formId\":\"CS-1\",\"answers\":" + (1..3).map { "{\"questionId\":$it,\"alternativeId\":1}" } + "}]").field("hash")
        // Lines worth 3000 and 2000 SEK, EUR first. The unpaid test later removes the second of
        // them.
        val cart = CurrencyShoppingCart("SEK").apply {
            addItem(line("EUR", 3000.0))
            addItem(line("GBP", 2000.0))
            deliveryMethod = DeliveryMethod(deliveryMethodId = "deliveryPostal", deliveryMethodName = "Postal")
            // The 49 SEK fee is the + 49 in the expected total of the price-change test.
            shippingFee = Price(49.0, "SEK")
            contactInformation = ContactInformation("Anna Andersson", "Storgatan 1", "111 22", "Stockholm")
            paymentMethod = "Card"
            customerIsPep = false
        }
        // The cart goes through a parcel so that the screen works on its own copy, and setup()
        // runs the activity from create through resume.
        screen = Robolectric.buildActivity(OrderSummaryActivity::class.java, parcelled(Intent().putExtra("shopping_cart", cart))).setup()
        // Email and phone are filled in after setup, as a user would type them.
        // invalidPhoneNumberKeepsContinueOff passes a short phone number here.
        return screen.get().apply { email.setText("anna@example.se"); this.phone.setText(phone) }
    }

    /** Taps continue as a user can, once it is on, and waits for the payment screen that it leads to. */
    private fun sendOrder(summary: OrderSummaryActivity) {
        // Continue turns on only once the screen's checks let it, so the click waits rather than
        // coming at once.
        waitFor("continue") { summary.continue_button.isEnabled }
        summary.continue_button.performClick()
        // startedBy only peeks, so the PiaActivity intent stays queued for pay() to take.
        waitFor("the payment screen") { startedBy(summary)?.component?.className == PiaActivity::class.java.name }
    }

    /** Continues, then lets the payment stand-in answer the summary as PiaSDK started it. */
    private fun pay(summary: OrderSummaryActivity) {
        sendOrder(summary)
        // Taking the intent off the queue means that startedBy afterwards sees only the screens
        // started after payment.
        val intent = shadowOf(summary).nextStartedActivity
        // The intent is passed on unparcelled. The activity answers from the payByTest flag and
        // finishes on its own.
        val payment = Robolectric.buildActivity(PiaActivity::class.java, intent).setup().get()
        waitFor("the payment's answer") { payment.isFinishing }
        // The request code comes from the started intent, so the summary's result handler sees the
        // payment's code and data as the system would deliver them.
        shadowOf(summary).receiveResult(intent, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
    }

    @Test
    fun unpaidCardOrderShowsThePaymentErrorAndStaysUnpaid() {
        val summary = summary()
        pay(summary)
        // A payment that is not paid shows error_payment in a snackbar.
        waitFor("the payment error") { summary.findViewById<TextView>(snackbar_text)?.text == summary.getString(R.string.error_payment) }
        // Nothing was started after the payment screen was dequeued, so no done screen opened.
        assertNull(startedBy(summary))
        // The phone number typed is kept in prefs even though the payment failed.
        assertEquals("070-123 45 67", summary.prefs.reservationPhone)
        val state = state()
        // The backend's order holds the proof that summary() obtained, and it stays CREATED and
        // unsold.
        assertTrue(state, state.contains("\"kycProof\":\"${TransactionCache.kycProof}\""))
        assertTrue(state, state.contains("\"status\":\"CREATED\"") && state.contains("\"sold\":false"))
        // The currencies changed after the failed payment stay, back from other screens and made anew, and go out as
        // an order of their own.
        summary.cart_button.performClick()
        val change = shadowOf(summary).nextStartedActivity
        // The cart screen's extra is read from a parcelled copy, its second line is removed, and
        // it is handed back as the changed cart.
        val changed = parcelled(change)!!.getParcelableExtra<CurrencyShoppingCart>("shopping_cart")!!.apply { orderItems.removeAt(1) }
        shadowOf(summary).receiveResult(change, Activity.RESULT_OK, Intent().putExtra("shopping_cart", changed))
        // Two stop and restart rounds and a full recreate check that the changed cart survives
        // both the lifecycle and saved state.
        repeat(2) { screen.pause().stop().restart().resume() }
        screen.recreate()
        // screen.get() is now the recreated activity, while summary still points at the destroyed
        // one.
        sendOrder(screen.get())
        val orders = JSONObject(state()).getJSONObject("orders")
        // The result is two orders, the failed one with both lines and the new one with one line.
        // The counts are sorted because the JSON key order is not fixed.
        assertEquals(listOf(1, 2), orders.keys().asSequence().map { orders.getJSONObject(it).getJSONObject("order").getJSONArray("lineItems").length() }.sorted().toList())
    }

    @Test
    fun paidCardOrderIsSoldAndShowsTheOrderTexts() {
        // This is set before summary(), so PiaActivity answers paid. unpaid() clears it
        // afterwards.
        payByTest(true)
        val summary = summary()
        pay(summary)
        // A paid answer moves the summary on to ReservationDoneActivity, and the backend marks the
        // order PAID.
        waitFor("the done screen") { startedBy(summary)?.component?.className == ReservationDoneActivity::class.java.name }
        assertTrue(state().contains("\"status\":\"PAID\""))
        val done = Robolectric.buildActivity(ReservationDoneActivity::class.java, shadowOf(summary).nextStartedActivity).setup().get()
        // The test waits for the confirm-time text instead of reading it just after setup. This is
        // the postal wording, two working days.
        waitFor("the order texts") { done.findViewById<TextView>(R.id.text_confirm_time).text == "Din valuta är klar om två arbetsdagar" }
        assertEquals(done.getString(R.string.text_confirm_order), done.findViewById<TextView>(R.id.text_confirm).text)
        assertTrue(done.findViewById<TextView>(R.id.text_explain).text.startsWith("Skickas till din folkbokföringsadress"))
    }

    @Test
    fun changedPriceAcceptedIsSentAgain() {
        val summary = summary()
        // Raises the SWE rates by 1.07 after the cart was priced, so the cart's prices are stale
        // when continue is tapped.
        Backend.admin("/admin/rates?market=SWE&factor=1.07")
        // Each line as the backend rounds its old price at the new rate
        val lines = summary.cart!!.orderItems.map { line(it.currencyCode, it.estimatedPrice) }
        // line() treats each old SEK price as the home amount, so the expected amounts are what
        // that money buys at the new rate.
        summary.continue_button.performClick()
        // The new price appears as a dialog, and the check that follows confirms that no order
        // reached the backend before it was accepted.
        waitFor("the new price") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse(state().contains("\"orders\":{\""))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The expected total is the new line prices plus the 49 SEK fee, formatted with 2 decimals
        // as the app formats currency.
        val total = NumberFormatUtil.formatCurrency(lines.sumByDouble { it.estimatedPrice } + 49, 2, summary)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains(total))
        // Accepting the new price does not send the order. sendOrder then taps continue again and
        // waits for the payment screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        sendOrder(summary)
        // The only order in the record. Its lines must carry the new amounts and prices in cart
        // order.
        val sent = JSONObject(state()).getJSONObject("orders").run { getJSONObject(keys().next()) }.getJSONObject("order").getJSONArray("lineItems")
        assertEquals(lines.map { it.amount to it.estimatedPrice },
            (0 until sent.length()).map { sent.getJSONObject(it).run { getDouble("amount") to getDouble("calculatedPrice") } })
    }

    /** Signed in, BankID hands the cart back when its KYC check answers and opens no summary. */
    @Test
    fun postalChosenAgainFromTheSummaryComesBackThroughBankId() {
        val summary = summary()
        // Prefs as a finished sign-in leaves them: an order limit and the registered name and
        // address.
        ForexBankApplication.prefs!!.apply {
            maxOrderValue = 25000f; sparName = "Anna Andersson"; sparStreetAddress = "Storgatan 1"; sparZip = "111 22"; sparCity = "Stockholm"
        }
        summary.delivery_method_button.performClick()
        val change = parcelled(shadowOf(summary).nextStartedActivity)!!
        val delivery = Robolectric.buildActivity(DeliveryMethodActivity::class.java, change).setup().get()
        // The Rekommenderat brev row is the postal method. Picking it starts BankID rather than
        // returning at once.
        row(delivery.findViewById(R.id.method_recycler), "Rekommenderat brev").performClick()
        val signIn = parcelled(shadowOf(delivery).nextStartedActivity)!!
        assertEquals(BankIDActivity::class.java.name, signIn.component!!.className)
        val bankId = Robolectric.buildActivity(BankIDActivity::class.java, signIn).setup().get()
        val done = summary.getString(R.string.label_bankid_identification_done, "Anna Andersson")
        // The token from summary() is still valid, so BankID skips the QR step and shows the done
        // label with the name from prefs once KYC answers.
        waitFor("the KYC check") { bankId.findViewById<TextView>(R.id.label_bankid).text == done }
        // BankID starts no further screen. It only sets a result for whoever started it.
        assertNull(startedBy(bankId))
        // Results flow back in two steps: BankID to the delivery screen, which then finishes, and
        // the delivery screen to the summary.
        returnTo(delivery, bankId)
        assertTrue(delivery.isFinishing)
        returnTo(summary, delivery)
        // The cart that comes back with postal delivery offers card as its only payment method.
        assertEquals(setOf("paymentCard"), summary.cart!!.paymentMethodsAvailable!!.keys)
    }

    @Test
    fun invalidPhoneNumberKeepsContinueOff() {
        // 070-123 is too short, so the field shows error_invalid_phone_number and continue stays
        // off.
        val summary = summary(phone = "070-123")
        assertEquals(summary.getString(R.string.error_invalid_phone_number), summary.phone_layout.error)
        assertFalse(summary.continue_button.isEnabled)
    }
}
