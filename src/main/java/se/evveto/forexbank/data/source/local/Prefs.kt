/*
 * Keeps the app's saved settings and user details in one private SharedPreferences file, with each
 * entry exposed as a property whose getter reads it and whose setter writes it with apply(). A
 * read right after a write sees the new value, because apply() updates the in-memory copy first
 * and writes to disk in the background. The shared object is reached through the companion's
 * instance. Besides single values, two string sets collect ids that can only be added to, through
 * addToSet.
 */
package se.evveto.forexbank.data.source.local

import android.content.Context
import android.content.SharedPreferences

import se.evveto.forexbank.ForexBankApplication

class Prefs(context: Context) {

    /**
     * Each key string names an entry in the saved file, so renaming one leaves anything saved
     * under the old string unread.
     */
    companion object {
        private val PREFS_FILENAME = "se.evveto.forexbank.PREFS"
        private val KEY_SELECTED_COUNTRY = "selected_country"
        private val KEY_SELECTED_OUT_CURRENCY = "selected_out_currency"
        private val KEY_SELECTED_DESTINATION_NAME = "selected_detination_name"
        private val KEY_MAX_RESERVATION_VALUE = "max_reservation_value"
        private val KEY_MAX_ORDER_VALUE = "max_order_value"
        private val KEY_MIN_ORDER_VALUE = "min_order_value"
        private val KEY_RESERVATION_NAME = "reservation_name"
        private val KEY_RESERVATION_EMAIL = "reservation_email"
        private val KEY_RESERVATION_PHONE = "reservation_phone"
        private val KEY_SPAR_NAME = "spar_name"
        private val KEY_SPAR_STREET_ADDRESS = "spar_street_address"
        private val KEY_SPAR_ZIP = "spar_zip"
        private val KEY_SPAR_CITY = "spar_city"
        private val KEY_MARKET = "market"
        private val KEY_LANGUAGE = "language"
        private val KEY_HOME_CURRENCY = "home_currency"
        private val KEY_HOME_FLAG = "home_flag"
        private val KEY_HOME_COUNTRY_NAME = "home_country_name"
        private val KEY_MARKET_CHANGED = "market_changed"
        private val KEY_GDPR_URL = "gdpr_url"
        private val KEY_JWT_TOKEN = "jwt_token"
        private val KEY_KYC_PROOF = "kyc_proof"
        private val KEY_OPEN_RESERVATIONS = "open_reservations"
        private val KEY_OPEN_ORDERS = "open_orders"

        /**
         * The one that ForexBankApplication makes in onCreate.
         */
        val instance: Prefs
            get() = ForexBankApplication.prefs!!
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app; every property below reads and writes
     * through this one object.
     */
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    /**
     * Each string setter passes its value straight to putString, and a null there removes the
     * entry, so a later read falls back to the null default.
     */
    var selectedOutCurrency: String?
        get() {
            return prefs.getString(KEY_SELECTED_OUT_CURRENCY, null)
        }
        set(value) {
            prefs.edit().putString(KEY_SELECTED_OUT_CURRENCY, value).apply()
        }

    var selectedDestinationName: String?
        get() {
            return prefs.getString(KEY_SELECTED_DESTINATION_NAME, null)
        }
        set(value) {
            prefs.edit().putString(KEY_SELECTED_DESTINATION_NAME, value).apply()
        }

    /**
     * The getter never returns null. An entry that was never set reads as 0.0, but the setter
     * stores -1.0 for null, so after maxReservationValue = null a read gives -1.0.
     */
    var maxReservationValue: Float?
        get() {
            return prefs.getFloat(KEY_MAX_RESERVATION_VALUE, 0.0f)
        }
        set(maxValue) {
            prefs.edit().putFloat(KEY_MAX_RESERVATION_VALUE, maxValue ?: -1.0F).apply()
        }

    /**
     * Same rule as maxReservationValue: never set reads 0.0, and a null write is stored and read
     * back as -1.0.
     */
    var maxOrderValue: Float?
        get() {
            return prefs.getFloat(KEY_MAX_ORDER_VALUE, 0.0f)
        }
        set(maxValue) {
            prefs.edit().putFloat(KEY_MAX_ORDER_VALUE, maxValue ?: -1.0F).apply()
        }

    /**
     * Same rule again: never set reads 0.0, and a null write reads back as -1.0.
     */
    var minOrderValue: Float?
        get() {
            return prefs.getFloat(KEY_MIN_ORDER_VALUE, 0.0f)
        }
        set(minValue) {
            prefs.edit().putFloat(KEY_MIN_ORDER_VALUE, minValue ?: -1.0F).apply()
        }

    var reservationName: String?
        get() {
            return prefs.getString(KEY_RESERVATION_NAME, null)
        }
        set(value) {
            prefs.edit().putString(KEY_RESERVATION_NAME, value).apply()
        }

    var reservationEmail: String?
        get() {
            return prefs.getString(KEY_RESERVATION_EMAIL, null)
        }
        set(value) {
            prefs.edit().putString(KEY_RESERVATION_EMAIL, value).apply()
        }

    var reservationPhone: String?
        get() {
            return prefs.getString(KEY_RESERVATION_PHONE, null)
        }
        set(value) {
            prefs.edit().putString(KEY_RESERVATION_PHONE, value).apply()
        }

    /**
     * The four spar fields are separate entries, so each one can be set or cleared on its own.
     */
    var sparName: String?
        get() {
            return prefs.getString(KEY_SPAR_NAME, null)
        }
        set(value) {
            prefs.edit().putString(KEY_SPAR_NAME, value).apply()
        }

    var sparStreetAddress: String?
        get() {
            return prefs.getString(KEY_SPAR_STREET_ADDRESS, null)
        }
        set(value) {
            prefs.edit().putString(KEY_SPAR_STREET_ADDRESS, value).apply()
        }

    var sparZip: String?
        get() {
            return prefs.getString(KEY_SPAR_ZIP, null)
        }
        set(value) {
            prefs.edit().putString(KEY_SPAR_ZIP, value).apply()
        }

    var sparCity: String?
        get() {
            return prefs.getString(KEY_SPAR_CITY, null)
        }
        set(value) {
            prefs.edit().putString(KEY_SPAR_CITY, value).apply()
        }

    /**
     * Writing market leaves marketChanged as it was; that flag is set only through its own setter.
     */
    var market: String?
        get() {
            return prefs.getString(KEY_MARKET, null)
        }
        set(value) {
            prefs.edit().putString(KEY_MARKET, value).apply()
        }

    var language: String?
        get() {
            return prefs.getString(KEY_LANGUAGE, null)
        }
        set(value) {
            prefs.edit().putString(KEY_LANGUAGE, value).apply()
        }

    var homeCurrency: String?
        get() {
            return prefs.getString(KEY_HOME_CURRENCY, null)
        }
        set(value) {
            prefs.edit().putString(KEY_HOME_CURRENCY, value).apply()
        }

    var selectedCountry: String?
        get() {
            return prefs.getString(KEY_SELECTED_COUNTRY, null)
        }
        set(value) {
            prefs.edit().putString(KEY_SELECTED_COUNTRY, value).apply()
        }

    var homeFlag: String?
        get() {
            return prefs.getString(KEY_HOME_FLAG, null)
        }
        set(value) {
            prefs.edit().putString(KEY_HOME_FLAG, value).apply()
        }

    var homeCountryName: String?
        get() { return prefs.getString(KEY_HOME_COUNTRY_NAME, null) }
        set(value) { prefs.edit().putString(KEY_HOME_COUNTRY_NAME, value).apply() }

    /**
     * Defaults to false until marketChanged is set.
     */
    var marketChanged: Boolean
        get() { return prefs.getBoolean(KEY_MARKET_CHANGED, false) }
        set(value) { prefs.edit().putBoolean(KEY_MARKET_CHANGED, value).apply() }

    var gdprUrl: String?
        get() { return prefs.getString(KEY_GDPR_URL, null) }
        set(value) { prefs.edit().putString(KEY_GDPR_URL, value).apply() }

    /**
     * Ids of the reservations and orders sent from this device, kept as string sets.
     */
    val openReservations: Set<String>
        get() = prefs.getStringSet(KEY_OPEN_RESERVATIONS, null) ?: emptySet()

    /**
     * The id is added to a Set, so a duplicate changes nothing: adding "7" to {"7", "9"} stores
     * {"7", "9"} again.
     */
    fun addOpenReservation(id: String) = addToSet(KEY_OPEN_RESERVATIONS, id)

    /**
     * Order ids are kept under their own key, apart from reservation ids, with the same add-only
     * rule.
     */
    fun addOpenOrder(id: String) = addToSet(KEY_OPEN_ORDERS, id)

    /**
     * Takes the saved set, or an empty one when none exists, and stores it with id added, so the
     * first call creates the entry.
     */
    private fun addToSet(key: String, id: String) =
        // The set that getStringSet returns must not be changed, so a new one is stored
        prefs.edit().putStringSet(key, (prefs.getStringSet(key, null) ?: emptySet()) + id).apply()
}
