/*
 * Drives the info screens, cart cancellation, the scarce-currency dialog and the snackbars under
 * Robolectric: each test builds real activities, clicks their views and asserts on texts and on
 * the intents they start. The helpers chain. cart() sets the Swedish market and opens the
 * reservation screen with an empty SEK cart. fromMenu clicks an info menu item and builds the
 * activity that click started, and closeThenUp reuses fromMenu to open a screen a second time. The
 * Timber tree writes into a list held by the test instance, and only the cancel test plants it and
 * uproots it.
 */
package se.evveto.forexbank

import android.content.DialogInterface
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_gdpr.*
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_forex_dialog.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.util.LocaleUtil
import timber.log.Timber

/** Issue 16: GDPR, About reservations, cancel reservation, the scarce-currency dialog, error snackbars. */
class InfoPagesTest : AppTest() {

    /**
     * Every message the planted tree receives is appended here in order; the cancel test matches a
     * prefix of one of them.
     */
    private val logged = mutableListOf<String>()
    private val tree = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logged += message }
    }

    /** The cart screen, as MainActivity starts it on a Swedish phone. */
    private fun cart(): CurrencyReservationActivity {
        // The market is set before the build because setup() runs create, start and resume at
        // once, so anything read during creation already sees the Swedish market.
        LocaleUtil.setMarketPrefs("SWE", RuntimeEnvironment.getApplication())
        // The cast to Parcelable picks the putExtra overload that parcels the cart under
        // "shopping_cart", the key the reservation screens read with getParcelableExtra.
        val intent = Intent(RuntimeEnvironment.getApplication(), CurrencyReservationActivity::class.java)
            .putExtra("shopping_cart", CurrencyShoppingCart("SEK") as Parcelable)
        return Robolectric.buildActivity(CurrencyReservationActivity::class.java, intent).setup().get()
    }

    /** Picks [item] in [from]'s info menu and builds the screen that it starts. */
    private fun <T : BaseActivity> fromMenu(from: BaseActivity, item: Int, screen: Class<T>): T {
        shadowOf(from).clickMenuItem(item)
        // startedBy(from) is the intent the menu click just fired; building an activity from it
        // does what the system would do on that start.
        return Robolectric.buildActivity(screen, startedBy(from)).setup().get()
    }

    /** Closes [screen] by its close button, opens it again from [from]'s menu and leaves it by Up: both finish it. */
    private fun <T : BaseActivity> closeThenUp(from: BaseActivity, screen: T, item: Int) {
        screen.findViewById<View>(R.id.close_button).performClick()
        assertTrue(screen.isFinishing)
        // The first instance has finished, so a fresh activity of the same class is built from a
        // second menu click; screen.javaClass keeps the type T.
        val again = fromMenu(from, item, screen.javaClass)
        // android.R.id.home is the action bar's Up item, so this leaves the screen by Up rather
        // than by the close button.
        shadowOf(again).clickMenuItem(android.R.id.home)
        assertTrue(again.isFinishing)
    }

    @Test
    fun gdprLoadsTheMarketsAddressAndCloseAndUpReturn() {
        val cart = cart()
        val gdpr = fromMenu(cart, R.id.action_about_gdpr, GDPRActivity::class.java)
        // The page URL comes from the market set in cart(), and the AppView header with value
        // "true" must go with the same request.
        assertEquals("https://www.moneyshop-se.example/gdpr", shadowOf(gdpr.gdpr_webpage).lastLoadedUrl)
        assertEquals("true", shadowOf(gdpr.gdpr_webpage).lastAdditionalHttpHeaders["AppView"])
        closeThenUp(cart, gdpr, R.id.action_about_gdpr)
    }

    @Test
    fun aboutReservationsOpensFromTheInfoMenuAndReturns() {
        val cart = cart()
        val about = fromMenu(cart, R.id.action_about_reservations, AboutReservationsActivity::class.java)
        closeThenUp(cart, about, R.id.action_about_reservations)
    }

    @Test
    fun cancelReservationAsksNoStaysYesLogsAndGoesHome() {
        Timber.plant(tree)
        val cart = cart()
        // Back on the cart does not leave at once; it raises the cancel dialog, which is read back
        // as the latest AlertDialog.
        cart.onBackPressed()
        var dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(cart.getString(R.string.cancel_reservation_dialog_description),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // waitFor polls until the dialog is no longer showing, instead of asserting straight after
        // the click.
        waitFor("no to close the dialog") { !dialog.isShowing }
        assertFalse(cart.isFinishing)
        // No started intent shows that "No" neither went home nor opened anything else.
        assertNull(startedBy(cart))
        cart.onBackPressed()
        // The second back press shows a new dialog, so the reference is fetched again rather than
        // reusing the dismissed one.
        dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("yes to go home") { startedBy(cart) != null }
        // The tree is uprooted once the intent has been seen and before the assertions, so
        // messages logged after this point do not land in the list.
        Timber.uproot(tree)
        assertEquals(MainActivity::class.java.name, startedBy(cart)?.component?.className)
        // Only the start of the message is matched, so any further fields in the cancel log line
        // do not affect the test.
        assertTrue(logged.any { it.startsWith("logPurchaseCanceled, homeCurrencyCode = SEK") })
    }

    @Test
    @Config(qualifiers = "da-rDK")
    fun scarceCurrencyDialogShowsItsTextsAndItsButtonsAct() {
        val app = RuntimeEnvironment.getApplication()
        // The qualifiers put the device in Danish for Denmark, and the market is set to DNK to
        // match before MainActivity is built.
        LocaleUtil.setMarketPrefs("DNK", app)
        // The stand-in sells JPY online in Sweden only: in Denmark it is scarce.
        ForexBankApplication.prefs!!.run { selectedOutCurrency = "JPY"; selectedCountry = "JPN"; selectedDestinationName = "" }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        goOnline(main)
        waitFor("the JPY rate") { main.currentCurrencyRate != null }
        main.home_amount.run { requestFocus(); setText("1000") }
        // The reserve button changing to the check-availability text is what marks JPY as scarce
        // in this market.
        waitFor("JPY to be scarce") { main.reserve_button.text == main.getString(R.string.button_check_availability) }
        // Returns null once the fragment tagged "dialog" is removed; the waits after each button
        // rely on that.
        fun dialog() = main.supportFragmentManager.findFragmentByTag("dialog") as ForexDialogFragment?
        fun open(): View {
            main.reserve_button.performClick()
            // The wait ends only when the fragment's view exists, so requireView afterwards cannot
            // throw.
            waitFor("the dialog") { dialog()?.view != null }
            return dialog()!!.requireView()
        }
        val view = open()
        // The four expected strings are paired in order with title, body, primary and secondary
        // button.
        assertEquals(listOf(R.string.title_scarce_currency, R.string.text_scarce_currency, R.string.button_scarce_currency_positive,
            R.string.button_scarce_currency_negative).map { main.getString(it) },
            listOf(view.primary_text, view.secondary_text, view.primary_button, view.secondary_button).map { it.text.toString() })
        // The primary button starts the map screen and then closes the dialog.
        view.primary_button.performClick()
        assertEquals(MapsActivity::class.java.name, startedBy(main)?.component?.className)
        waitFor("the dialog to close") { dialog() == null }
        // The secondary button closes the dialog and puts focus on the main screen's search field.
        open().secondary_button.performClick()
        waitFor("the dialog to close") { dialog() == null }
        assertTrue(main.search.hasFocus())
        // The close button only closes; nothing else is checked after it.
        open().close_button.performClick()
        waitFor("the dialog to close") { dialog() == null }
    }

    @Test
    fun snackbarsShowTheirTextsAndOkDismissesOrRunsTheAction() {
        // The activity is built without an intent; only its snackbar methods are used.
        val screen = Robolectric.buildActivity(AboutReservationsActivity::class.java).setup().get()
        fun text(bar: Snackbar?, id: Int) = bar!!.view.findViewById<TextView>(id).text.toString()
        screen.showProgressSnackbar("Loading")
        waitFor("the progress snackbar") { screen.progressSnackbar!!.isShown }
        assertEquals("Loading", text(screen.progressSnackbar, R.id.snackbar_text))
        // Progress is hidden first, and the next wait needs the error shown while progress is no
        // longer shown.
        screen.hideProgressSnackbar()
        screen.showErrorSnackbar("Failed")
        waitFor("the error snackbar") { screen.errorSnackbar!!.isShown && !screen.progressSnackbar!!.isShown }
        assertEquals(listOf("Failed", screen.getString(R.string.general_ok)),
            listOf(text(screen.errorSnackbar, R.id.snackbar_text), text(screen.errorSnackbar, R.id.snackbar_action)))
        // Clicking OK on a bar that was shown without an action dismisses it.
        screen.errorSnackbar!!.view.findViewById<TextView>(R.id.snackbar_action).performClick()
        waitFor("OK to dismiss it") { !screen.errorSnackbar!!.isShown }
        var ran = false
        // With an action lambda, OK runs it; ran is checked right after the click with no wait, so
        // the action runs inside the click.
        screen.showErrorSnackbar("Failed") { ran = true }
        screen.errorSnackbar!!.view.findViewById<TextView>(R.id.snackbar_action).performClick()
        assertTrue(ran)
    }
}
