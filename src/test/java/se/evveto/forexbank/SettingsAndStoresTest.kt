/*
 * Drives SettingsActivity, MainActivity and MapsActivity under Robolectric and checks the results
 * in the app-wide preferences and on screen. Each test builds Settings through settings(), acts on
 * its views, and then follows the navigation intent that startedBy returns into the next activity.
 * mapsWithStores gives the app a location permission and a last known GPS fix before MapsActivity
 * starts. The store-hours test changes Store objects held as marker tags, then clicks the markers
 * again so the store pane is rebuilt. day() and closed() build special-hours periods relative to
 * today.
 */
package se.evveto.forexbank

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import kotlinx.android.synthetic.main.activity_main.conversion_rate_info
import kotlinx.android.synthetic.main.activity_main.home_info_currency_code
import kotlinx.android.synthetic.main.activity_maps.*
import kotlinx.android.synthetic.main.activity_settings.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.evveto.forexbank.adapters.StoreListAdapter
import se.evveto.forexbank.data.model.StoreHours
import se.evveto.forexbank.data.source.remote.Store
import se.evveto.forexbank.util.DateUtil
import java.util.Calendar

/** Issue 12: the market choice in Settings, and the store finder on the map stand-in. */
class SettingsAndStoresTest : AppTest() {

    /**
     * This re-reads the application singleton on each access, and !! throws if the application has
     * not set prefs.
     */
    private val prefs get() = ForexBankApplication.prefs!!

    /**
     * setup() runs the create, start and resume lifecycle, and goOnline is applied to each
     * Settings screen this returns.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { goOnline(it) }

    @Test
    fun choosingDenmarkMakesDkkHomeAndMainScreenLoadsDanishRates() {
        val settings = settings()
        settings.layout_DNK.performClick()
        // marketChanged is true here because a main screen has not yet used the new market.
        assertEquals(listOf("DNK", "DKK", "dk", true), listOf(prefs.market, prefs.homeCurrency, prefs.homeFlag, prefs.marketChanged))
        // Selecting this navigation item is what gives startedBy(settings) an intent to build
        // MainActivity from.
        settings.navigation.selectedItemId = R.id.navigation_currency_calculator
        val main = Robolectric.buildActivity(MainActivity::class.java, startedBy(settings)).setup().get()
        goOnline(main)
        // The rate text is formatted with a decimal comma, so the regex accepts digits and commas,
        // for example "1 EUR = 7,46 DKK".
        waitFor("Danish rates") { main.conversion_rate_info.text.matches(Regex("1 EUR = [0-9,]+ DKK")) }
        assertEquals("DKK", main.home_info_currency_code.text.toString())
        // Loading the rates for the new market clears the flag again.
        assertFalse(prefs.marketChanged)
    }

    @Test
    fun marketRowsAreDisabledOfflineAndRadioChoiceIsExclusive() {
        val settings = settings()
        // DNK is checked directly and FIN is then clicked, so the test shows that the code
        // unchecks the other radios itself.
        settings.radio_DNK.isChecked = true
        settings.radio_FIN.performClick()
        assertFalse(settings.radio_DNK.isChecked)
        // Finland's home is EUR, so the default destination is USD; a Swedish phone keeps Swedish
        assertEquals(listOf("EUR", "USD", "sv", "https://www.moneyshop-fi.example/sv/gdpr"),
            listOf(prefs.homeCurrency, prefs.selectedOutCurrency, prefs.language, prefs.gdprUrl))
        val connectivity = settings.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network is kept here so that it can be restored after the offline step.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // A null active network together with this broadcast puts the screen in its offline state.
        settings.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitFor("offline") { !settings.layout_SWE.isEnabled }
        assertFalse(settings.radio_SWE.isEnabled)
        assertEquals(settings.getString(R.string.error_market_change_disabled_on_offline),
            settings.errorSnackbar!!.view.findViewById<TextView>(R.id.snackbar_text).text.toString())
        // The original network is restored before goOnline, so the rows can be enabled again.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        goOnline(settings)
        waitFor("rows enabled") { settings.layout_SWE.isEnabled && settings.radio_NOR.isEnabled }
    }

    /** The store finder, from Settings' navigation, with the phone at Stockholm Central. */
    private fun mapsWithStores(): Pair<MapsActivity, GoogleMap> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.33; longitude = 18.07; time = 1 })
        val settings = settings()
        settings.navigation.selectedItemId = R.id.navigation_store_finder
        val maps = Robolectric.buildActivity(MapsActivity::class.java, startedBy(settings)).setup().get()
        var map: GoogleMap? = null
        (maps.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitFor("stores by distance") { maps.lastLocation != null && map != null }
        return Pair(maps, map!!)
    }

    @Test
    fun storesOnMapSearchByDistanceAndStorePane() {
        val (maps, map) = mapsWithStores()
        assertEquals(17, map.markers.size)
        // the nearest store and the phone are zoomed to
        assertEquals(59.3303, map.camera.bounds.northeast.latitude, 1e-9)
        maps.search_bar.text = "stockholm"
        val list = maps.store_recycler.adapter as StoreListAdapter
        // The search filters asynchronously, so the list is polled until only the two Stockholm
        // localities remain.
        waitFor("search list") { list.itemCount == 2 }
        assertEquals(View.VISIBLE, maps.store_recycler.visibility)
        assertEquals(listOf("Stockholm", "Stockholm-Arlanda"), list.searchableStores.map { it.locality })
        // A null constraint matches every store.
        list.filter.filter(null) // no text: every store
        waitFor("every store") { list.itemCount == 17 }
        list.filter.filter("stockholm")
        waitFor("search list") { list.itemCount == 2 }
        // This calls the click handler directly, as a tap on the first search result would.
        list.clickListener(list.searchableStores[0])
        assertEquals(View.VISIBLE, maps.info_layout.visibility)
        assertEquals(listOf("Stockholm Centralstation", "Centralplan 15", "+46 10 200 00 10"),
            listOf(maps.location_name, maps.address_line1, maps.phone).map { it.text.toString() })
        assertEquals(listOf("09:00 - 19:00", "10:00 - 16:00", "Closed"),
            listOf(maps.hours_MONDAY, maps.hours_SATURDAY, maps.hours_SUNDAY).map { it.text.toString() })
        // Friday's row is hidden here because its hours match the other weekdays; see the Friday
        // case in the next test.
        assertEquals(View.GONE, maps.hours_FRIDAY.visibility)
    }

    private fun day(offset: Int) = Store.BusinessDate().apply {
        // Calendar.add rolls over across months, so offset -1 on the first of a month gives the
        // last day of the month before.
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }
        // Calendar months count from zero, so one is added to get the month number.
        day = c.get(Calendar.DAY_OF_MONTH); month = c.get(Calendar.MONTH) + 1; year = c.get(Calendar.YEAR)
    }

    private fun closed(from: Int, to: Int) = Store.SpecialHoursPeriod().apply { startDate = day(from); endDate = day(to); isClosed = true }

    @Test
    fun paneHoursSpecialHoursAndOpenStatus() {
        val (maps, _) = mapsWithStores()
        val airport = maps.markers["SWE-2"]!!.tag as Store
        val city = maps.markers["SWE-1"]!!.tag as Store
        // With no special periods, the airport's status reflects only its regular hours.
        airport.specialHours!!.specialHourPeriods = listOf()
        assertEquals("05:30 - 22:00", DateUtil.storeOpenStatus(airport, maps).openText)
        // The airport's pane is shown first, so the city's click must replace all of the airport's
        // texts.
        maps.onMarkerClick(maps.markers["SWE-2"])
        // a store whose Friday differs shows every weekday, none of the airport's texts
        city.regularHours!!.periods.first { it.day == "FRIDAY" }.closeTime = "15:00"
        // The first period ended yesterday, while the second runs from yesterday to tomorrow and
        // so covers today.
        city.specialHours!!.specialHourPeriods = listOf(closed(-3, -1), closed(-1, 1))
        maps.onMarkerClick(maps.markers["SWE-1"])
        assertEquals(listOf("Monday", "09:00 - 19:00", "09:00 - 15:00", "Closed"),
            listOf(maps.label_MONDAY, maps.hours_MONDAY, maps.hours_FRIDAY, maps.hours_SUNDAY).map { it.text.toString() })
        assertEquals(View.VISIBLE, maps.hours_FRIDAY.visibility)
        // the passed period is left out; the one going on shows closed, in red, and closes the store today
        val special = maps.special_hours_list.adapter
        assertEquals(1, special.count)
        // The item's first text joins the period's start and end dates with a space, and its color
        // is the resolved text_red value.
        assertEquals(StoreHours("${day(-1)} ${day(1)}", "Closed", maps.getColor(R.color.text_red)), special.getItem(0))
        val status = DateUtil.storeOpenStatus(city, maps)
        // The open status holds the color resource id, whereas the pane item above holds the
        // resolved color.
        assertEquals(listOf("Closed", R.color.text_red), listOf(status.openText, status.color))
    }
}
