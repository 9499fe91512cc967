/*
 * Walks the reservation flow screen by screen. Each test clicks as a user would, then builds the
 * next activity from the intent the current one started, as the system would. start() and follow()
 * do that building, loading the class named by the intent's component. cart() opens the main
 * screen, waits for the euro's rate and reserves a home amount; delivery, storePicker, contact and
 * payment chain on from there in flow order. The cart travels as a parcel under "shopping_cart",
 * so tests read it back with cartOf at each step, and the send test also checks the backend's
 * stored state and the prefs.
 */
package se.evveto.forexbank

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.R.id.snackbar_action
import com.google.android.material.textfield.TextInputLayout
import com.mancj.materialsearchbar.MaterialSearchBar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.util.NumberFormatUtil
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** The reservation flow, screen by screen from the main screen's reserve button, as the app joins them. */
class ReservationTest : AppTest() {

    private fun Activity.list(id: Int = R.id.method_recycler) = findViewById<RecyclerView>(id)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).run { requestFocus(); setText(s) }
    /**
     * The simple class name of the activity this one started, or null if it started none.
     */
    private fun Activity.started() = startedBy(this)?.component?.className?.substringAfterLast('.')
    private val CurrencyReservationActivity.codes get() = cart!!.orderItems.map { it.currencyCode }

    private fun tap(list: RecyclerView, text: String) = row(list, text).performClick()

    @Suppress("UNCHECKED_CAST")
    private fun <A : Activity> start(intent: Intent?): A = parcelled(intent)!!.let {
        Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<A>, it).setup().get()
    }

    private fun <A : Activity> follow(from: Activity): A = start(startedBy(from))

    /**
     * The cart parcelled under "shopping_cart" in the started intent; it throws if there is no
     * intent or no cart.
     */
    private fun cartOf(intent: Intent?) = parcelled(intent)!!.getParcelableExtra<CurrencyShoppingCart>("shopping_cart")!!

    /** The main screen's reserve button with [homeAmount] SEK of the euro it offers first. */
    private fun cart(homeAmount: String = "2000"): CurrencyReservationActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        goOnline(main)
        waitFor("the euro's rate", 60) { main.text(R.id.out_info_currency_code) == "EUR" && main.currentCurrencyRate != null }
        // The home amount is typed after the rate has arrived, so the reserve button has a rate to
        // price it with.
        main.type(R.id.home_amount, homeAmount)
        main.click(R.id.reserve_button)
        // The reserve button starts the cart only after its work is done, so the wait polls for
        // the started class.
        waitFor("the cart") { main.started() == "CurrencyReservationActivity" }
        return follow(main)
    }

    /**
     * Each helper does one step and builds the screen it started, so they nest in flow order:
     * cart, delivery, store picker, contact details, payment.
     */
    private fun delivery(cra: Activity) = cra.click(R.id.continue_button).let { follow<DeliveryMethodActivity>(cra) }
    private fun storePicker(dma: Activity) = tap(dma.list(), "Hämta i butik").let { follow<StorePickerActivity>(dma) }
    private fun contact(spa: Activity, store: String) =
        tap(spa.list(R.id.store_recycler), store).let { follow<ContactDetailsActivity>(spa) }

    /**
     * All three fields are filled before continuing, because continue is off while the email is
     * invalid, as a test below shows.
     */
    private fun payment(cda: Activity): PaymentMethodActivity {
        cda.type(R.id.name, "Anna Andersson")
        cda.type(R.id.email, "anna@example.se")
        cda.type(R.id.phone, "070-123 45 67")
        return cda.click(R.id.continue_button).let { follow(cda) }
    }

    /** A reservation of 2000 SEK of euros to pick up at Stockholm Centralstation, "pay in store" just tapped. */
    private fun paidInStore() =
        payment(contact(storePicker(delivery(cart())), "Centralplan")).also { tap(it.list(), "Betala i butik") }

    /** Adds Canadian dollars through the add screen's search: first above the reservation limit, then 1000 SEK. */
    private fun addCanadianDollars(cra: Activity) {
        // The fab opens the add screen, built from the intent it started.
        cra.click(R.id.fab)
        val add = follow<AddProductActivity>(cra)
        // The search text filters the currency list; the CAD row is then tapped by its text.
        add.findViewById<MaterialSearchBar>(R.id.search_bar).setText("kanad")
        tap(add.list(R.id.recycler), "(CAD)")
        waitFor("the rate") { add.text(R.id.info_current_rate).contains("CAD") }
        // 60000 SEK is above the 50000 reservation limit: add stays off and the limit bubble
        // shows.
        add.type(R.id.home_amount, "60000")
        assertFalse(add.findViewById<View>(R.id.add_button).isEnabled)
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.limit_exceeded_explanation_bubble).visibility)
        add.type(R.id.home_amount, "1000")
        add.click(R.id.add_button)
        // The add screen finishes only once the backend has priced the item.
        waitFor("the backend's price") { add.isFinishing }
        // The add screen's result is handed back to the cart screen before its codes are read.
        returnTo(cra, add)
    }

    /** Presses OK in the pickup date dialog, on the first date it offers, and returns that date. */
    private fun pickDate(spa: StorePickerActivity): java.util.Date {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        // OK writes the first offered date into the cart's delivery method; the wait ends when it
        // is set.
        waitFor("the date") { spa.cart!!.deliveryMethod!!.requestedDate != null }
        return spa.cart!!.deliveryMethod!!.requestedDate!!
    }

    @Test
    fun cartAddsChangesAndSwipesAwayWithUndo() {
        val cra = cart()
        // The items' estimated prices summed and formatted with two decimals, as the total on
        // screen must read.
        val sum = { NumberFormatUtil.formatCurrency(cra.cart!!.orderItems.sumByDouble { it.estimatedPrice }, 2, cra) }
        addCanadianDollars(cra)
        assertEquals(listOf("EUR", "CAD"), cra.codes)
        // CAD was added by SEK amount, yet the stored amount is a multiple of 5.
        assertEquals(0.0, cra.cart!!.orderItems[1].amount % 5, 0.0) // the backend's price for whole notes
        assertEquals(sum(), cra.text(R.id.total_amount))
        assertEquals(3, cra.list(R.id.slip_recycler).adapter!!.itemCount) // two currencies, exchange fee

        tap(cra.list(R.id.orderitem_recycler), "EUR")
        val change = follow<AddProductActivity>(cra)
        waitFor("the euro's rate") { change.text(R.id.info_current_rate).contains("EUR") }
        // Back at the list, a search lists what it finds and picks none of it; the euro is picked from it again
        change.onBackPressed()
        change.findViewById<MaterialSearchBar>(R.id.search_bar).setText("euro")
        tap(change.list(R.id.recycler), "(EUR)")
        waitFor("the euro's rate") { change.text(R.id.info_current_rate).contains("EUR") }
        change.type(R.id.home_amount, "3000")
        change.click(R.id.add_button)
        waitFor("the new price") { change.isFinishing }
        returnTo(cra, change)
        assertEquals(listOf("EUR", "CAD"), cra.codes)
        // 3000 SEK of euros costs more than 2500, so the changed item kept index 0 with its new
        // amount.
        assertTrue(cra.cart!!.orderItems[0].estimatedPrice > 2500)
        val total = sum()
        assertEquals(total, cra.text(R.id.total_amount))

        // A finger swipes the dollars away to the left, then takes the snackbar's undo
        val list = cra.list(R.id.orderitem_recycler)
        // The vertical middle of the CAD row, where the swipe runs.
        val y = row(list, "CAD").run { top + height / 2f }
        // Twelve events 10 ms apart: down at 90% of the width, ten moves of 8% each to the left,
        // up at 2%: a swipe across most of the list.
        for (i in 0..11) list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L,
            if (i == 0) MotionEvent.ACTION_DOWN else if (i == 11) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE,
            list.width * (0.9f - 0.08f * i), y, 0))
        // The undo action exists only while the snackbar shows.
        waitFor("the undo snackbar") { cra.findViewById<View>(snackbar_action) != null }
        assertEquals(listOf("EUR"), cra.codes)
        assertEquals(sum(), cra.text(R.id.total_amount))
        cra.click(snackbar_action)
        assertEquals(listOf("EUR", "CAD"), cra.codes)
        // Undo puts CAD back in the same place and the total back to its value before the swipe.
        assertEquals(total, cra.text(R.id.total_amount))
    }

    @Test
    fun deliveryMethodsComeFromTheCheckoutFlow() {
        val dma = delivery(cart())
        // Registered letter starts BankID, not the store picker.
        tap(dma.list(), "Rekommenderat brev")
        // texts() yields each method's name followed by its price.
        assertEquals(listOf("Rekommenderat brev", "49 SEK", "Hämta i butik", "0 SEK"), texts(dma.list()))
        assertEquals("BankIDActivity", dma.started())
        val spa = storePicker(dma)
        assertEquals("deliveryStore", spa.cart!!.deliveryMethod!!.deliveryMethodId)
        // Picking store pickup offers both store and card payment.
        assertEquals(setOf("paymentStore", "paymentCard"), spa.cart!!.paymentMethodsAvailable!!.keys)
    }

    @Test
    fun storesAreSortedBySearchableAndSetADate() {
        val app = RuntimeEnvironment.getApplication() // the phone is in Gothenburg and lets the app see it
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The last known location is set near Gothenburg with a nonzero time, after the location
        // permission is granted.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 57.7; longitude = 11.97; time = 1 })
        val spa = storePicker(delivery(cart()))
        val list = spa.list(R.id.store_recycler)
        // The nearest store's distance shows as "991 m" once distances are worked out.
        waitFor("the distances") { texts(list).contains("991 m") }
        assertEquals(listOf("Göteborg", "Malmö", "Stockholm", "Stockholm-Arlanda"), // pickup points, nearest first
            texts(list).filter { it.contains(" (") }.map { it.substringBefore(" (") })
        spa.findViewById<MaterialSearchBar>(R.id.search_bar).setText("stockholm")
        // Searching for stockholm leaves two rows.
        waitFor("the search") { list.childCount == 2 }

        tap(list, "Arlanda")
        // dayOfWeek.value below 6 counts Monday to Friday. E.g. from a Friday: tomorrow is
        // Saturday, and with Monday and Tuesday counted the first date offered is Wednesday.
        val date = pickDate(spa).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        // The first date offered comes after two bank days (weekdays here) from tomorrow on
        assertEquals(2, generateSequence(LocalDate.now().plusDays(1)) { it.plusDays(1) }.takeWhile { it < date }
            .count { it.dayOfWeek.value < 6 })
        assertEquals("ContactDetailsActivity", spa.started())
        val cart = cartOf(startedBy(spa))
        // The store's description is written into the cart sent on to contact details.
        assertEquals("Terminal 5, Stockholm-Arlanda", cart.deliveryMethod!!.storeDescription)
        // Arlanda offers only store payment.
        assertEquals(setOf("paymentStore"), cart.paymentMethodsAvailable!!.keys) // no online purchases there
    }

    @Test
    fun contactDetailsAreCheckedAsTypedAndKept() {
        val spa = storePicker(delivery(cart()))
        tap(spa.list(R.id.store_recycler), "Centralplan")
        // The intent is kept so a second contact screen can be built from it later.
        val toContact = startedBy(spa)
        val cda = follow<ContactDetailsActivity>(spa)
        cda.type(R.id.name, "Anna Andersson")
        cda.type(R.id.email, "anna@example")
        cda.type(R.id.phone, "070-123 45 67")
        val emailLayout = cda.findViewById<TextInputLayout>(R.id.email_layout)
        // The email typed here has no dot after its domain: it is rejected as typed, and continue
        // goes off.
        assertEquals(cda.getString(R.string.error_invalid_email), emailLayout.error)
        assertFalse(cda.findViewById<View>(R.id.continue_button).isEnabled)
        // payment() types all three fields again with a valid email, which clears the error and
        // lets continue start the payment screen.
        val pma = payment(cda) // with a valid email
        assertEquals(null, emailLayout.error)
        assertEquals("anna@example.se", pma.cart!!.contactInformation!!.email)

        val next = start<ContactDetailsActivity>(toContact) // the next reservation starts with them, from prefs
        assertEquals(listOf("Anna Andersson", "anna@example.se", "070-123 45 67"),
            listOf(R.id.name, R.id.email, R.id.phone).map { next.text(it) })
        // The restored fields pass the checks, so continue is on with nothing typed.
        assertTrue(next.findViewById<View>(R.id.continue_button).isEnabled)
    }

    @Test
    fun payInStoreLeadsToTheSummaryAndCardIsOffAboveTheOrderLimit() {
        // Above the order limit (25000 SEK) store pickup is the only delivery and is taken at once
        val dma = delivery(cart("30000"))
        waitFor("the store picker") { dma.started() == "StorePickerActivity" }
        val pma = payment(contact(follow(dma), "Centralplan"))
        // Card payment is above the order limit here: its row shows at alpha 0.2 and a click on it
        // starts nothing.
        val card = row(pma.list(), "Betala med kort")
        card.performClick()
        assertEquals(0.2f, card.alpha)
        assertEquals("PaymentMethodActivity", pma.started()) // nothing new
        tap(pma.list(), "Betala i butik")
        assertEquals("ReservationSummaryActivity", pma.started())
        // The cart records the choice as "Store".
        assertEquals("Store", cartOf(startedBy(pma)).paymentMethod)
    }

    @Test
    fun backFromTheStorePickerOfTheOnlyDeliveryLeadsBack() {
        val cra = cart("30000")
        cra.click(R.id.continue_button)
        // The controller is kept so the delivery screen can be stopped and restarted as the system
        // would while the picker covers it.
        val screen = Robolectric.buildActivity(DeliveryMethodActivity::class.java, parcelled(startedBy(cra))).setup()
        val dma = screen.get()
        waitFor("the store picker") { dma.started() == "StorePickerActivity" }
        val spa = follow<StorePickerActivity>(dma)
        // Clearing the started intents makes the null check later mean no new start after the
        // return.
        shadowOf(dma).clearNextStartedActivities()
        screen.pause().stop()
        spa.onBackPressed()
        returnTo(dma, spa)
        screen.restart().resume()
        settle()
        // Coming back from the picker does not start it again.
        assertEquals(null, dma.started()) // no store picker again
        dma.onBackPressed()
        // A second back press leaves the delivery screen itself.
        assertTrue(dma.isFinishing)
    }

    @Test
    fun backFromTheSummaryOfTheOnlyPaymentLeadsBack() {
        // Arlanda takes no online purchases: paying in store is the only method, and is taken at once
        val spa = storePicker(delivery(cart()))
        tap(spa.list(R.id.store_recycler), "Arlanda")
        pickDate(spa)
        val cda = follow<ContactDetailsActivity>(spa)
        cda.type(R.id.name, "Anna Andersson")
        cda.type(R.id.email, "anna@example.se")
        cda.type(R.id.phone, "070-123 45 67")
        cda.click(R.id.continue_button)
        // Built with its controller kept so the return from the summary can be replayed through
        // the lifecycle.
        val screen = Robolectric.buildActivity(PaymentMethodActivity::class.java, parcelled(startedBy(cda))).setup()
        val pma = screen.get()
        // With one method, store payment is taken at once and the summary starts without a tap.
        assertEquals("ReservationSummaryActivity", pma.started())
        shadowOf(pma).clearNextStartedActivities()
        screen.pause().stop().restart().resume() // back from the summary
        settle()
        assertEquals(null, pma.started()) // no summary again
        // The list still holds the single method.
        assertEquals(1, pma.list().adapter!!.itemCount)
    }

    @Test
    fun theSummaryTakesChangesAndSendsTheReservation() {
        // Built from the payment screen's started intent with the controller kept, for the
        // lifecycle steps later.
        val screen = Robolectric.buildActivity(ReservationSummaryActivity::class.java, parcelled(startedBy(paidInStore()))).setup()
        val rsa = screen.get()
        rsa.click(R.id.delivery_method_button) // the store picker gets no delivery options from here
        val spa = follow<StorePickerActivity>(rsa)
        tap(spa.list(R.id.store_recycler), "Arlanda")
        val date = pickDate(spa)
        returnTo(rsa, spa)
        // The summary shows the new store's description after the picker returns.
        assertEquals("Terminal 5, Stockholm-Arlanda", rsa.text(R.id.delivery_method_text))

        rsa.click(R.id.contact_details_button)
        val cda = follow<ContactDetailsActivity>(rsa)
        cda.type(R.id.email, "anna.andersson@example.se")
        cda.click(R.id.continue_button)
        returnTo(rsa, cda)
        // Only the email was retyped; the summary shows the new one.
        assertEquals("anna.andersson@example.se", rsa.text(R.id.contact_details_email))

        rsa.click(R.id.cart_button)
        val cra = follow<CurrencyReservationActivity>(rsa)
        addCanadianDollars(cra)
        cra.click(R.id.continue_button)
        returnTo(rsa, cra)
        // The return from the cart screen as the system ends it, then back from an info screen: the changes stay
        repeat(2) { screen.pause().stop().restart().resume() }
        assertEquals(4, rsa.list(R.id.slip_recycler).adapter!!.itemCount) // two currencies and the fees

        rsa.click(R.id.continue_button)
        // Sending finishes the summary; the done screen is built from the intent it started.
        waitFor("the reservation to be sent") { rsa.isFinishing }
        val done = follow<ReservationDoneActivity>(rsa)
        waitFor("the backend's texts") { done.text(R.id.text_confirm_time).isNotEmpty() }
        assertEquals("Din reservation är klar den dag du valde", done.text(R.id.text_confirm_time))
        assertEquals("Betala och hämta din valuta i butiken.", done.text(R.id.text_explain))

        // The backend's state is read as JSON; the first key under reservations is taken as the
        // id.
        val stored = JSONObject(Backend.admin("/admin/state").body).getJSONObject("reservations")
        val id = stored.keys().next()
        // The app keeps the sent reservation's id in prefs, and no other.
        assertEquals(setOf(id), rsa.prefs.openReservations)
        val sent = stored.getJSONObject(id)
        assertEquals("Anna Andersson anna.andersson@example.se 070-123 45 67",
            sent.getJSONObject("customer").run { "${getString("name")} ${getString("email")} ${getString("phone")}" })
        val delivery = sent.getJSONObject("delivery")
        assertEquals("SWE-2", delivery.getJSONObject("store").getString("id")) // Arlanda
        // Both sides are whole seconds: the picked Date's milliseconds are divided down to compare
        // with the sent pickup date.
        assertEquals(date.time / 1000, Instant.parse(delivery.getString("pickupDate")).epochSecond)
        val lines = sent.getJSONArray("lineItems")
        // Each line item carries its rate id and amount in the same order as the cart's items.
        assertEquals(cra.cart!!.orderItems.map { it.id to it.amount },
            (0 until lines.length()).map { lines.getJSONObject(it).run { getString("exchangeRateId") to getDouble("amount") } })
    }

    @Test
    fun deliveryAndPaymentChangedFromASummaryComeBack() {
        // The delivery changed as the order summary asks for it: for a result, with is_updating
        val done = cartOf(startedBy(paidInStore()))
        // A lambda builds a fresh intent per call, so both starts below get the same parcelled
        // cart.
        val change = { Intent(RuntimeEnvironment.getApplication(), DeliveryMethodActivity::class.java)
            .putExtra("shopping_cart", done).putExtra("is_updating", true) }
        val dma = start<DeliveryMethodActivity>(change())
        val spa = storePicker(dma)
        tap(spa.list(R.id.store_recycler), "Nordstadstorget")
        // With is_updating, picking a store finishes the picker at once instead of moving on to
        // contact details.
        assertTrue(spa.isFinishing)
        returnTo(dma, spa)
        assertEquals(Activity.RESULT_OK, shadowOf(dma).resultCode)
        // The changed store reaches the delivery screen's result intent in its cart.
        assertEquals("Nordstadstorget 1, Göteborg", cartOf(shadowOf(dma).resultIntent).deliveryMethod!!.storeDescription)

        val again = start<DeliveryMethodActivity>(change())
        // Continue turns on only once the delivery methods are loaded.
        waitFor("the delivery methods") { again.findViewById<View>(R.id.continue_button).isEnabled }
        again.click(R.id.continue_button)
        val pma = follow<PaymentMethodActivity>(again)
        tap(pma.list(), "Betala med kort")
        // Card payment finishes the payment screen, and the delivery screen passes the choice on
        // as its result.
        assertTrue(pma.isFinishing)
        returnTo(again, pma)
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
        assertEquals("Card", cartOf(shadowOf(again).resultIntent).paymentMethod)
    }
}
