package se.evveto.forexbank.data.source.local

import android.content.Context
import android.content.SharedPreferences

/**
 * Thin wrapper over one private SharedPreferences file. Every setter uses apply(), so writes are
 * queued asynchronously and a getter called right after sees the in-memory value.
 */
class Prefs(context: Context) {

    companion object {
        private val PREFS_FILENAME = "se.evveto.forexbank.PREFS"
        private val KEY_SELECTED_COUNTRY = "selected_country"
        private val KEY_SELECTED_OUT_CURRENCY = "selected_out_currency"
        /**
         * The stored key string is spelled "detination"; renaming it would orphan values already
         * saved on devices.
         */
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
        /**
         * Declared but no accessor here reads or writes these keys.
         */
        private val KEY_JWT_TOKEN = "jwt_token"
        private val KEY_KYC_PROOF = "kyc_proof"
    }

    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    /**
     * String getters return null when the key is absent. Passing null to a String setter removes
     * the key, so the next read is null again.
     */
    fun getSelectedOutCurrency(): String? {
        return prefs.getString(KEY_SELECTED_OUT_CURRENCY, null)
    }

    fun setSelectedOutCurrency(value: String?) {
        prefs.edit().putString(KEY_SELECTED_OUT_CURRENCY, value).apply()
    }

    fun getSelectedDestinationName(): String? {
        return prefs.getString(KEY_SELECTED_DESTINATION_NAME, null)
    }

    fun setSelectedDestinationName(value: String?) {
        prefs.edit().putString(KEY_SELECTED_DESTINATION_NAME, value).apply()
    }

    fun getMaxReservationValue(): Float? {
        // Returns 0.0f when the key was never written, but the setter stores -1.0 for null, so
        // "never set" and "cleared" read back differently. The Float? return is never null here.
        return prefs.getFloat(KEY_MAX_RESERVATION_VALUE, 0.0f)
    }

    fun setMaxReservationValue(maxValue: Float?) {
        // A null limit is stored as -1.0 because SharedPreferences cannot hold a null float;
        // readers must treat negative values as "no limit".
        prefs.edit().putFloat(KEY_MAX_RESERVATION_VALUE, maxValue ?: -1.0F).apply()
    }

    fun getMaxOrderValue(): Float? {
        return prefs.getFloat(KEY_MAX_ORDER_VALUE, 0.0f)
    }

    fun setMaxOrderValue(maxValue: Float?) {
        prefs.edit().putFloat(KEY_MAX_ORDER_VALUE, maxValue ?: -1.0F).apply()
    }

    fun getMinOrderValue(): Float? {
        return prefs.getFloat(KEY_MIN_ORDER_VALUE, 0.0f)
    }

    fun setMinOrderValue(minValue: Float?) {
        prefs.edit().putFloat(KEY_MIN_ORDER_VALUE, minValue ?: -1.0F).apply()
    }

    fun getReservationName(): String? {
        return prefs.getString(KEY_RESERVATION_NAME, null)
    }

    fun setReservationName(value: String?) {
        prefs.edit().putString(KEY_RESERVATION_NAME, value).apply()
    }

    fun getReservationEmail(): String? {
        return prefs.getString(KEY_RESERVATION_EMAIL, null)
    }

    fun setReservationEmail(value: String?) {
        prefs.edit().putString(KEY_RESERVATION_EMAIL, value).apply()
    }

    fun getReservationPhone(): String? {
        return prefs.getString(KEY_RESERVATION_PHONE, null)
    }

    fun setReservationPhone(value: String?) {
        prefs.edit().putString(KEY_RESERVATION_PHONE, value).apply()
    }

    fun getSparName(): String? {
        return prefs.getString(KEY_SPAR_NAME, null)
    }

    fun setSparName(value: String?) {
        prefs.edit().putString(KEY_SPAR_NAME, value).apply()
    }

    fun getSparStreetAddress(): String? {
        return prefs.getString(KEY_SPAR_STREET_ADDRESS, null)
    }

    fun setSparStreetAddress(value: String?) {
        prefs.edit().putString(KEY_SPAR_STREET_ADDRESS, value).apply()
    }

    fun getSparZip(): String? {
        return prefs.getString(KEY_SPAR_ZIP, null)
    }

    fun setSparZip(value: String?) {
        prefs.edit().putString(KEY_SPAR_ZIP, value).apply()
    }

    fun getSparCity(): String? {
        return prefs.getString(KEY_SPAR_CITY, null)
    }

    fun setSparCity(value: String?) {
        prefs.edit().putString(KEY_SPAR_CITY, value).apply()
    }

    fun getMarket(): String? {
        return prefs.getString(KEY_MARKET, null)
    }

    fun setMarket(value: String?) {
        prefs.edit().putString(KEY_MARKET, value).apply()
    }

    fun getLanguage(): String? {
        return prefs.getString(KEY_LANGUAGE, null)
    }

    fun setLanguage(value: String?) {
        prefs.edit().putString(KEY_LANGUAGE, value).apply()
    }

    fun getHomeCurrency(): String? {
        return prefs.getString(KEY_HOME_CURRENCY, null)
    }

    fun setHomeCurrency(value: String?) {
        prefs.edit().putString(KEY_HOME_CURRENCY, value).apply()
    }

    fun getSelectedCountry(): String? {
        return prefs.getString(KEY_SELECTED_COUNTRY, null)
    }

    fun setSelectedCountry(value: String?) {
        prefs.edit().putString(KEY_SELECTED_COUNTRY, value).apply()
    }

    fun getHomeFlag(): String? {
        return prefs.getString(KEY_HOME_FLAG, null)
    }

    fun setHomeFlag(value: String?) {
        prefs.edit().putString(KEY_HOME_FLAG, value).apply()
    }

    fun getHomeCountryName(): String? { return prefs.getString(KEY_HOME_COUNTRY_NAME, null) }

    fun setHomeCountryName(value: String?) { prefs.edit().putString(KEY_HOME_COUNTRY_NAME, value).apply() }

    /**
     * Defaults to false until setMarketChanged is called.
     */
    fun getMarketChanged(): Boolean { return prefs.getBoolean(KEY_MARKET_CHANGED, false) }

    fun setMarketChanged(value: Boolean) { prefs.edit().putBoolean(KEY_MARKET_CHANGED, value).apply() }

    fun getGdprUrl(): String? { return prefs.getString(KEY_GDPR_URL, null) }

    fun setGdprUrl(value: String?) { prefs.edit().putString(KEY_GDPR_URL, value).apply() }

}
