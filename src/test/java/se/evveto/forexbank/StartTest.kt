/*
 * Starts the manifest's launcher activity under Robolectric and checks where the app goes on first
 * start. It also checks the online state and the version gate. Each test reads Room's destination
 * currencies to see whether the catalogue was written.
 */
package se.evveto.forexbank

import android.content.Intent
import android.net.ConnectivityManager
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Issue 10: the app's start, first start, online check and version gate. */
class StartTest : AppTest() {

    private fun start(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // The launcher is looked up from the manifest, so the activity under test is the real
        // entry point, cast to MainActivity.
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)[0]
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name) as Class<MainActivity>).setup().get()
    }

    /**
     * The query runs on the io scheduler and blocks until it completes, because Room rejects
     * queries on the main thread by default.
     */
    private fun storedCurrencies() = ForexBankApplication.database!!.destinationCurrencyDao()
        .allDestinationCurrencies("SEK").subscribeOn(Schedulers.io()).blockingGet().map { it.currencyCode }.toSet()

    @Test
    fun swedishPhoneStartsIntoCalculatorWithStandInData() {
        assertTrue(RuntimeEnvironment.getApplication() is ForexBankApplication)
        assertNotNull(ForexBankApplication.prefs)
        val activity = start()
        assertEquals("SEK", activity.prefs.homeCurrency)
        assertEquals("SEK", activity.home_info_currency_code.text.toString())
        goOnline(activity)
        // The rate shows once the whole load has ended, so none of its writes reach the next test's Room.
        waitFor("the stand-in's currencies in Room and a rate on screen") {
            activity.currentCurrencyRate != null && storedCurrencies().containsAll(listOf("EUR", "USD", "JPY"))
        }
        // A null value means the launcher moved on to no other activity.
        assertEquals(null, startedBy(activity))
    }

    @Test
    @Config(qualifiers = "en-rUS")
    fun phoneFromAnotherCountryLandsInSettings() {
        val activity = start()
        assertEquals(SettingsActivity::class.java.name, startedBy(activity)?.component?.className)
    }

    @Test
    fun unsupportedVersionClosesTheAppWithTooOld() {
        // A compatibility entry for this platform and version is registered before the app starts,
        // so its first online check sees it.
        Backend.admin("/admin/compatibility?platform=Android&version=2.4-production&status=0")
        val activity = start()
        goOnline(activity)
        waitFor("the app to close") { activity.isFinishing }
        assertEquals(activity.getString(R.string.error_app_too_old), ShadowToast.getTextOfLatestToast())
        // The app closes before anything is written, so no currencies are stored.
        assertTrue(storedCurrencies().isEmpty())
    }

    @Test
    fun offlineNothingLoads() {
        // The network is removed before the activity starts, so its first check already finds the
        // phone offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = start()
        activity.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        settle(2000)
        assertTrue(!activity.isOnline && !activity.isFinishing && storedCurrencies().isEmpty())
    }
}
