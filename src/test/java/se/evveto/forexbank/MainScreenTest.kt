/*
 * Exercises MainActivity under Robolectric in Swedish on a tall screen: picking the destination
 * currency, converting both ways, limits, the stale-rate warning, refreshing, the menu and
 * reserving. Most tests call start(), which launches, goes online and waits for EUR and its rate.
 * launch() alone is used where a test controls when the app goes online or checks what a second
 * instance restores. The helpers turn views into strings: text() normalises spaces, rows()
 * flattens the list into section titles and currency lines, and menu() drives the popup menu.
 * Backend.admin calls change the backend's rates before or during a test.
 */
package se.evveto.forexbank

import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.source.local.DestinationCurrency
import java.time.OffsetDateTime
import java.time.ZoneOffset

/** The main screen's jobs, on a phone big enough for the four truths. */
@Config(qualifiers = "sv-rSE-w411dp-h891dp")
class MainScreenTest : AppTest() {

    /**
     * setup() runs create, start and resume, so the returned activity is already showing.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** A first start online: the catalogue loads from the stand-in and the default currency, EUR, shows with its rate. */
    private fun start() = launch().also { activity ->
        goOnline(activity)
        // The wait needs both the rate and the EUR code label before conversions are typed.
        waitFor("the rate of EUR") { activity.currentCurrencyRate != null && activity.out_info_currency_code.text == "EUR" }
    }

    /**
     * Focus is requested before setText, so the field receiving the text is the focused one, as it
     * would be for a user.
     */
    private fun type(field: EditText, text: String) = field.run { requestFocus(); setText(text) }

    /**
     * Formatted amounts use U+00A0 as the thousands separator; replacing it lets expectations be
     * written with plain spaces, e.g. "1 184,50".
     */
    private fun text(view: TextView) = view.text.toString().replace('\u00a0', ' ')

    /**
     * Null while the bubble is hidden, so assertNull(activity.bubble) checks that no limit
     * explanation shows.
     */
    private val MainActivity.bubble get() = limit_exceeded_explanation_bubble.takeIf { it.visibility == View.VISIBLE }?.let { text(it) }

    /** The search list as shown: section titles, and "country (CODE) alpha" for currencies. */
    private fun rows(activity: MainActivity) = (0 until activity.recycler.childCount).map { activity.recycler.getChildAt(it) }.map { row ->
        row.findViewById<TextView>(R.id.section_title)?.text?.toString()
            ?: row.findViewById<TextView>(R.id.country_name).let { "${it.text} ${row.findViewById<TextView>(R.id.currency_code).text} ${it.alpha}" }
    }

    /** Taps the screen's menu button and picks [id] in its popup. */
    private fun menu(activity: MainActivity, id: Int) {
        // The menu button is found by its content description; [0] throws if no view has it.
        val button = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, activity.getString(R.string.button_menu), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }[0]
        button.performClick()
        // The popup the click opened is read from the application shadow's latest popup window.
        val list = shadowOf(activity.application).latestPopupWindow.contentView as ListView
        // The row whose MenuItem has the wanted id is clicked by position; first throws if the id
        // is not in the popup.
        list.performItemClick(null, (0 until list.count).first { (list.adapter.getItem(it) as MenuItem).itemId == id }, 0)
    }

    private fun snackbar(bar: com.google.android.material.snackbar.Snackbar?) = bar?.view?.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    @Test
    fun searchAndPickDestinationCurrency() {
        val activity = start()
        // A currency that has no rate: listed, but dimmed.
        val dao = ForexBankApplication.database!!.destinationCurrencyDao()
        // Run on the io scheduler and awaited, so the row is stored before the search panel is
        // opened.
        Completable.fromAction { dao.insertDestinationCurrency(DestinationCurrency.createForProduction("", "ISL", "Island", "is", "is", "ISK", "Isländsk krona", intArrayOf())) }
            .subscribeOn(Schedulers.io()).blockingAwait()
        activity.out_info_layout.performClick()
        waitFor("popular currencies") { rows(activity).firstOrNull() == "Popular" }
        // While the search panel is open the calculator is hidden; it shows again once a currency
        // is picked.
        assertEquals(View.GONE, activity.calculator.visibility)

        type(activity.search, "kr")
        // The observer of the "kr" search is kept so the test can see it disposed once "kron" is
        // typed.
        val superseded = activity.currencyViewModel.currenciesDisposableObserver
        type(activity.search, "kron")
        assertTrue("a newer search drops the one on its way", superseded.isDisposed)
        waitFor("the search results") { rows(activity).firstOrNull() == "D" }
        assertEquals("Results for \"kron\"", text(activity.search_results_label))
        // Results are grouped under letter sections; the ISK row inserted above shows at alpha 0.3
        // and the others at 1.0.
        assertEquals(listOf("D", "Danmark (DKK) 1.0", "I", "Island (ISK) 0.3", "N", "Norge (NOK) 1.0"), rows(activity))

        // Clearing the search empties the list at once, then shows the popular currencies again.
        activity.clear_search.performClick()
        // Checked straight after the click with no wait: the adapter is emptied at once.
        assertEquals(0, activity.recycler.adapter!!.itemCount)
        waitFor("popular currencies") { rows(activity).firstOrNull() == "Popular" }
        activity.recycler.getChildAt(rows(activity).indexOfFirst { it.startsWith("Norge (NOK)") }).performClick()
        waitFor("the rate of NOK") { activity.currentCurrencyRate?.targetCurrencyCode == "NOK" }
        assertEquals(View.VISIBLE, activity.calculator.visibility)
        // Rates show four decimals with a comma, as the Swedish locale writes them.
        assertEquals("1 NOK = 1,0146 SEK", text(activity.conversion_rate_info))

        // The choice is kept, and restored on the next start.
        val next = launch()
        waitFor("the restored NOK") { next.out_info_currency_code.text == "NOK" && next.currentCurrencyRate != null }
        assertEquals("Norge", text(next.out_info_destination_name).trim())
    }

    /** Room's rules for the catalogue: a popular row takes its country from the unranked row of its flag, whichever was stored first, and a country's own row is found by currency and country. */
    @Test
    fun catalogueRowsInRoom() {
        val dao = ForexBankApplication.database!!.destinationCurrencyDao()
        val usa = DestinationCurrency.createForProduction("", "USA", "USA", "us", "us", "USD", "US-dollar", intArrayOf())
        Completable.fromAction {
            // The popular copy is stored with no country and rank 1, the plain USA row after it;
            // setCountryDataOfPopular then fills the blank country data.
            dao.insertDestinationCurrency(usa.copy(countryCode = "", countryName = "", popularityRank = 1))
            dao.insertDestinationCurrency(usa)
            dao.setCountryDataOfPopular()
        }.subscribeOn(Schedulers.io()).blockingAwait()
        // Both rows come back named USA, which shows the popular row took its country name from
        // the plain row.
        assertEquals(listOf("USA", "USA"), dao.getPopularCurrencies("SEK").subscribeOn(Schedulers.io()).blockingGet().map { it.countryName })
        // The lookup key is currency plus country, and it returns exactly one row, with the
        // country code of the plain row.
        assertEquals(listOf(usa.countryCode), dao.getDestinationCurrencyByPrimaryKey("USD", "USA").subscribeOn(Schedulers.io()).blockingGet().map { it.countryCode })
    }

    @Test
    fun convertBothWaysWithRateLineAndFourTruths() {
        val activity = start()
        // With 1 EUR = 11,8450 SEK, 1000 / 11,8450 = 84,42 EUR and 100 × 11,8450 = 1 184,50 SEK,
        // the two conversions checked below.
        assertEquals("1 EUR = 11,8450 SEK", text(activity.conversion_rate_info))
        assertEquals(View.GONE, activity.old_data_warning_triangle.visibility)
        waitFor("the four truths") { activity.fourtruths_layout.visibility == View.VISIBLE }
        assertEquals("Typical prices in Spanien", text(activity.fourtruths_heading))
        assertEquals("20–45 SEK", text(activity.soft_cafe_price))

        type(activity.home_amount, "1000")
        assertEquals("84,42", text(activity.out_amount))
        assertTrue(activity.reserve_button.isEnabled)
        type(activity.out_amount, "100")
        assertEquals("1 184,50", text(activity.home_amount))
        // An empty amount converts nothing and turns reservations off.
        type(activity.out_amount, "")
        // Clearing the out amount leaves the home amount at its last value.
        assertEquals("1 184,50", text(activity.home_amount))
        assertFalse(activity.reserve_button.isEnabled)
    }

    @Test
    fun oldRatesShowTheWarning() {
        // The backend's rates are dated four days back in UTC before the app starts, old enough
        // for the warning triangle to show.
        Backend.admin("/admin/rates?market=SWE&time=" + OffsetDateTime.now(ZoneOffset.UTC).minusDays(4))
        val activity = start()
        assertEquals(View.VISIBLE, activity.old_data_warning_triangle.visibility)
        // Tapping the triangle opens the explanation bubble.
        activity.old_data_warning_triangle.performClick()
        assertEquals(View.VISIBLE, activity.old_data_explanation_bubble.visibility)
    }

    @Test
    fun switchBetweenBuyingAndSelling() {
        val activity = start()
        type(activity.home_amount, "1000")
        assertTrue(activity.reserve_button.isEnabled)
        // Captured before the switch so the test can see the buying-rate subscription disposed
        // once the selling rate is asked for.
        val buyingRate = activity.currencyViewModel.currencyRateDisposableObserver
        activity.switch_direction_button.performClick()
        assertTrue("a newer rate drops the one before", buyingRate.isDisposed)
        // The wait needs EUR as the source currency and the switch button enabled again before the
        // selling rate is read.
        waitFor("the selling rate") { activity.currentCurrencyRate?.sourceCurrencyCode == "EUR" && activity.switch_direction_button.isEnabled }
        assertTrue(activity.directionSellForeign)
        assertEquals("1 EUR = 11,1550 SEK", text(activity.conversion_rate_info))
        // A positive translationY on the home pane shows the two panes have moved for the selling
        // direction.
        assertTrue(activity.home_currency_pane.translationY > 0)
        // Selling converts the other way, but reservations stay off.
        type(activity.home_amount, "1000")
        // With the selling rate 11,1550, 1000 / 11,1550 = 89,645…, shown rounded as 89,65.
        assertEquals("89,65", text(activity.out_amount))
        assertFalse(activity.reserve_button.isEnabled)
    }

    /** checkLimit's branches: over the reservation limit, over the order limit only, none, and a market without an order limit. */
    @Test
    fun limitsTurnTheReserveButtonOffAndOn() {
        val activity = start()
        // 60000 SEK is above the 50000 reservation limit, so the bubble explains it and the button
        // goes off.
        type(activity.home_amount, "60000")
        assertEquals("You can reserve at most 50 000 SEK.", activity.bubble)
        assertFalse(activity.reserve_button.isEnabled)
        // 30000 is above the 25000 online order limit but under the reservation limit: the bubble
        // names both and the button stays on.
        type(activity.home_amount, "30000")
        assertEquals("You can order at most 25 000 SEK online, but you can reserve up to 50 000 SEK.", activity.bubble)
        assertTrue(activity.reserve_button.isEnabled)
        type(activity.home_amount, "1000")
        // 1000 is under both limits, so no bubble shows.
        assertNull(activity.bubble)
        assertTrue(activity.reserve_button.isEnabled)
        // No order limit is stored as -1: nothing to explain.
        activity.prefs.maxOrderValue = null
        type(activity.home_amount, "30000")
        assertNull(activity.bubble)
        assertTrue(activity.reserve_button.isEnabled)
    }

    @Test
    fun refreshWhenTheMarketChangedOrRatesAreNewerOrOnPull() {
        val activity = launch()
        // Pulled before going online: no progress snackbar is ever created.
        pull(activity)
        assertNull("offline, a pull does nothing", activity.progressSnackbar)
        // Coming online after the market was set loads the catalogue.
        goOnline(activity)
        // Going online after the market was set loads the catalogue and the EUR rate, with no
        // pull.
        waitFor("the catalogue") { text(activity.conversion_rate_info) == "1 EUR = 11,8450 SEK" }

        // The backend's rates change, but their time is not newer: coming online leaves them.
        Backend.admin("/admin/rates?market=SWE&factor=1.1&time=2020-01-01T00:00:00Z")
        val before = activity.progressSnackbar
        goOnline(activity)
        // A new progress snackbar, different from the one before and no longer shown or queued,
        // means the update check ran and ended.
        waitFor("the update check") { activity.progressSnackbar.let { it !== before && !it!!.isShownOrQueued } }
        assertEquals("Checking for updates…", snackbar(activity.progressSnackbar))
        assertEquals("1 EUR = 11,8450 SEK", text(activity.conversion_rate_info))

        pull(activity)
        // A pull fetches whatever the time says: 11,8450 × 1.1 = 13,0295.
        waitFor("the pulled rates") { text(activity.conversion_rate_info) == "1 EUR = 13,0295 SEK" }

        Backend.admin("/admin/rates?market=SWE&factor=1.1")
        goOnline(activity)
        // With no time given the rates count as newer, and 14,3325 equals 11,8450 × 1.1 × 1.1, so
        // the second factor applies on top of the first.
        waitFor("the newer rates") { text(activity.conversion_rate_info) == "1 EUR = 14,3325 SEK" }
    }

    /** Pulls the screen down, as a finger would. */
    private fun pull(activity: MainActivity) {
        val view = activity.swipe_refresh
        // Every event gets the next time value, starting at 0, so they stay in order.
        var time = 0L
        fun touch(action: Int, y: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, time++, action, 200f, y.toFloat(), 0))
        (listOf(MotionEvent.ACTION_DOWN to 50) + (60..650 step 30).map { MotionEvent.ACTION_MOVE to it } + (MotionEvent.ACTION_UP to 650)).forEach { touch(it.first, it.second) }
        // The drag alone must have started refreshing before the animation is ended.
        assertTrue(view.isRefreshing)
        // Robolectric draws no frames: end the spinner's (child 1) settling animation as the last frame would.
        ReflectionHelpers.callInstanceMethod<Any>(view.getChildAt(1), "onAnimationEnd")
        assertFalse(view.isRefreshing)
    }

    @Test
    fun menu() {
        val activity = start()
        val shadow = shadowOf(activity)
        // Reserving from the menu without an amount explains itself and starts nothing.
        menu(activity, R.id.action_reserve_currency)
        // The explanation arrives as the error snackbar's text.
        assertEquals("Enter an amount first.", snackbar(activity.errorSnackbar))
        assertNull(shadow.nextStartedActivity)
        menu(activity, R.id.action_find_store)
        // nextStartedActivity takes the intent out of the queue, so each check sees only the one
        // the item before it started.
        assertEquals(MapsActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        menu(activity, R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        // The mock data loads in the background; the wait polls the DAO until a row named Mallorca
        // is stored.
        menu(activity, R.id.action_load_database)
        val dao = ForexBankApplication.database!!.destinationCurrencyDao()
        waitFor("the mock data") { dao.allDestinationCurrencies("SEK").subscribeOn(Schedulers.io()).blockingGet().any { it.destinationName == "Mallorca" } }
        menu(activity, R.id.action_show_currencies)
        // More than 30 items means the full list is showing, not the popular currencies alone.
        waitFor("all currencies") { activity.recycler.adapter!!.itemCount > 30 }
        settle() // the list stays, shown with its sections
        assertTrue(activity.recycler.adapter!!.itemCount > 30)
        assertEquals(View.VISIBLE, activity.search_results.visibility)
        assertEquals("Popular", rows(activity).first())
        // Picking from the full list works like picking from search results: the rate loads and
        // the calculator comes back.
        activity.recycler.getChildAt(rows(activity).indexOfFirst { it.startsWith("Norge (NOK)") }).performClick()
        waitFor("the rate of NOK") { activity.currentCurrencyRate?.targetCurrencyCode == "NOK" }
        assertEquals(View.VISIBLE, activity.calculator.visibility)
    }

    @Test
    fun reserveOpensTheCartWithTheRoundedPrice() {
        val activity = start()
        // Nothing has been typed yet, so reserving is off.
        assertFalse("no amount, no reservation", activity.reserve_button.isEnabled)
        type(activity.home_amount, "1000")
        activity.reserve_button.performClick()
        waitFor("the cart") { startedBy(activity) != null }
        val intent = startedBy(activity)!!
        assertEquals(CurrencyReservationActivity::class.java.name, intent.component!!.className)
        val cart = intent.getParcelableExtra<CurrencyShoppingCart>("shopping_cart")!!
        assertEquals("SEK", cart.homeCurrencyCode)
        assertEquals(listOf("EUR"), cart.orderItems.map { it.currencyCode })
        // The stand-in rounds to whole 5-euro notes and prices them.
        assertEquals(85.0, cart.orderItems[0].amount, 0.0)
        // 1000 / 11,8450 = 84,42 EUR, rounded up to whole 5-euro notes gives 85; 85 × 11,8450 =
        // 1006,825 SEK, within the 0.005 delta of 1006.83.
        assertEquals(1006.83, cart.orderItems[0].estimatedPrice, 0.005)
    }
}
