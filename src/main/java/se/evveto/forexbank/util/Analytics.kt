/*
 * Reports user actions in the app to Firebase Analytics as named events, each built from a fresh
 * Bundle of parameters and echoed to a Timber debug log. One object holds the shared
 * FirebaseAnalytics instance; init must assign it before any other method runs, because every
 * other method except the enum reads that lateinit field and would throw
 * UninitializedPropertyAccessException otherwise. Events in the currency reservation flow carry a
 * currency code and amount, either under custom home/out keys or under the standard CURRENCY and
 * VALUE parameters. logChangeMarket also calls setMarket, so the chosen market is stored as a user
 * property as well as logged as an event.
 */
package se.evveto.forexbank.util

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import timber.log.Timber

object Analytics {
    /**
     * The constant's name is sent as the "source" parameter by selectStoreDetails, so renaming a
     * constant changes the logged value. For example, FROM_MAP is logged as "FROM_MAP".
     */
    enum class StoreSource { FROM_LIST, FROM_MAP }

    /**
     * Public and mutable; within this object only init assigns it. Every event and user-property
     * call goes through this one instance.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Must run before any other method here. getInstance returns the shared analytics instance for
     * the given context's app, so calling it again just reassigns the same kind of handle.
     */
    fun init(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    /**
     * The currency code goes in the standard ITEM_ID slot and the country under a custom key. The
     * destination string is passed through unchanged, and only the currency code reaches the debug
     * log.
     */
    fun selectCurrency(currencyCode: String, countryCode: String, destination: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "currency")
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, currencyCode)
        // The custom key "country" is the same one logChangeMarket uses, so both events report the
        // country under one parameter name.
        bundle.putString("country", countryCode)
        bundle.putString(FirebaseAnalytics.Param.DESTINATION, destination)
        firebaseAnalytics.logEvent("select_currency", bundle)
        Timber.d("selectCurrency $currencyCode")
    }

    /**
     * The store id fills ITEM_ID and CONTENT_TYPE is "store", matching the keys
     * logSelectPickupStore uses for the same id.
     */
    fun selectStoreDetails(storeId: String, source: StoreSource) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "store")
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, storeId)
        bundle.putString("source", source.name)
        firebaseAnalytics.logEvent("select_store", bundle)
        Timber.d("selectStoreDetails $storeId")
    }

    fun switchDirection(directionSellForeign: Boolean) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "direction")
        // The flag is stored as a boolean under a custom key that logCurrencyConversion also uses,
        // so both events describe the direction the same way.
        bundle.putBoolean("direction_sell_foreign", directionSellForeign)
        firebaseAnalytics.logEvent("switch_direction", bundle)
        Timber.d("switchDirection, directionSellForeign $directionSellForeign")
    }

    /**
     * The raw search text is logged verbatim, both to analytics and to the debug log. CONTENT_TYPE
     * "currency" is shared with selectCurrency, so the two events are told apart only by event
     * name.
     */
    fun logSearchCurrency(searchString: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "currency")
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchString)
        firebaseAnalytics.logEvent("search_currency", bundle)
        Timber.d("logSearchCurrency $searchString")
    }

    /**
     * Mirrors logSearchCurrency with CONTENT_TYPE "store" and event "search_store".
     */
    fun logSearchStore(searchString: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "store")
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchString)
        firebaseAnalytics.logEvent("search_store", bundle)
        Timber.d("logSearchStore $searchString")
    }

    fun logCurrencyConversion(
            homeCurrencyCode: String, homeAmount: Double,
            outCurrencyCode: String?, outAmount: Double?,
            directionSellForeign: Boolean
    ) {
        // Unlike the cart methods below, the out currency and amount may be null here.
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "currency")
        bundle.putString("home_currency", homeCurrencyCode)
        bundle.putDouble("home_amount", homeAmount)
        // Bundle.putString accepts null, so a missing out currency is stored as a null entry
        // rather than skipped.
        bundle.putString("out_currency", outCurrencyCode)
        // A null outAmount becomes 0.0, so a missing result and a real zero amount look the same
        // in the event. For example, outAmount = null yields out_amount = 0.0, while the debug log
        // line below still prints "null".
        bundle.putDouble("out_amount", outAmount ?: 0.0)
        bundle.putBoolean("direction_sell_foreign", directionSellForeign)
        firebaseAnalytics.logEvent("convert_currency", bundle)
        Timber.d("logCurrencyConversion, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount, outCurrencyCode = $outCurrencyCode, outAmount = $outAmount, directionSellForeign = $directionSellForeign")
    }

    /**
     * No CONTENT_TYPE is set for this event. The context parameter records only
     * context.toString(), not the object itself.
     */
    fun logErrorShown(message: String, context: Context) {
        val bundle = Bundle()
        bundle.putString("context", context.toString())
        bundle.putString("message", message)
        firebaseAnalytics.logEvent("error_shown", bundle)
        Timber.d("logErrorShown $message")
    }

    // Start of currency reservation
    fun logReservationFunnelStart(
            homeCurrencyCode: String, homeAmount: Double,
            outCurrencyCode: String, outAmount: Double
    ) {
        // This method and the three cart methods below send the same five parameters with non-null
        // values and differ only in event name. A change to one parameter key should be made in
        // all four so the funnel steps stay comparable.
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "currency")
        bundle.putString("home_currency", homeCurrencyCode)
        bundle.putDouble("home_amount", homeAmount)
        bundle.putString("out_currency", outCurrencyCode)
        bundle.putDouble("out_amount", outAmount)
        firebaseAnalytics.logEvent("start_currency_reservation", bundle)
        Timber.d("logReservationFunnelStart, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount, outCurrencyCode = $outCurrencyCode, outAmount = $outAmount")
    }

    // Item was added to the shopping cart
    fun logCurrencyAddedToShoppingCart(
            homeCurrencyCode: String, homeAmount: Double,
            outCurrencyCode: String, outAmount: Double
    ) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "currency")
        bundle.putString("home_currency", homeCurrencyCode)
        bundle.putDouble("home_amount", homeAmount)
        bundle.putString("out_currency", outCurrencyCode)
        bundle.putDouble("out_amount", outAmount)
        // Same layout as the funnel start event, logged as "add_currency_to_cart".
        firebaseAnalytics.logEvent("add_currency_to_cart", bundle)
        Timber.d("logCurrencyAddedToShoppingCart, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount, outCurrencyCode = $outCurrencyCode, outAmount = $outAmount")
    }

    // Item was removed from the shopping cart
    fun logCurrencyRemovedFromShoppingCart(
            homeCurrencyCode: String, homeAmount: Double,
            outCurrencyCode: String, outAmount: Double
    ) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "currency")
        bundle.putString("home_currency", homeCurrencyCode)
        bundle.putDouble("home_amount", homeAmount)
        bundle.putString("out_currency", outCurrencyCode)
        bundle.putDouble("out_amount", outAmount)
        // Same layout, logged as "remove_currency_from_cart".
        firebaseAnalytics.logEvent("remove_currency_from_cart", bundle)
        Timber.d("logCurrencyRemovedFromShoppingCart, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount, outCurrencyCode = $outCurrencyCode, outAmount = $outAmount")
    }

    // Item edited from shopping cart
    fun logEditShoppingCartItem(
            homeCurrencyCode: String, homeAmount: Double,
            outCurrencyCode: String, outAmount: Double
    ) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "currency")
        bundle.putString("home_currency", homeCurrencyCode)
        bundle.putDouble("home_amount", homeAmount)
        bundle.putString("out_currency", outCurrencyCode)
        bundle.putDouble("out_amount", outAmount)
        // Same layout, logged as "edit_shopping_cart_item". Only the resulting amounts are sent,
        // not what changed.
        firebaseAnalytics.logEvent("edit_shopping_cart_item", bundle)
        Timber.d("logEditShoppingCartItem, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount, outCurrencyCode = $outCurrencyCode, outAmount = $outAmount")
    }

    // Earlier step selected
    fun logReturnToEarlierReservationStep(homeCurrencyCode: String, homeAmount: Double) {
        // From here on, reservation events use the standard CURRENCY and VALUE pair instead of
        // home_currency/home_amount. This event records no step identifier, only the currency and
        // amount at the time of the return.
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, homeCurrencyCode)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, homeAmount)
        firebaseAnalytics.logEvent("return_to_reservation_step", bundle)
        Timber.d("logReturnToEarlierReservationStep, homeCurrencyCode = $homeCurrencyCode, homeAmount = $homeAmount")
    }

    /**
     * Combines the store keys (CONTENT_TYPE "store", ITEM_ID) with the CURRENCY/VALUE pair, so a
     * pickup store choice carries both the store and the order value.
     */
    fun logSelectPickupStore(storeId: String, homeCurrencyCode: String, homeAmount: Double) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "store")
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, storeId)
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, homeCurrencyCode)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, homeAmount)
        firebaseAnalytics.logEvent("select_pickup_store", bundle)
        Timber.d("logSelectPickupStore , homeCurrencyCode = $homeCurrencyCode, homeAmount = $homeAmount, storeId" + storeId)
    }

    /**
     * Same CURRENCY/VALUE shape as the other funnel events.
     */
    fun logGotoSummary(homeCurrencyCode: String, homeAmount: Double) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, homeCurrencyCode)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, homeAmount)
        firebaseAnalytics.logEvent("goto_summary", bundle)
        Timber.d("logGotoSummary, homeCurrencyCode = $homeCurrencyCode, homeAmount = $homeAmount")
    }

    fun logViewGDPR() {
        // An empty Bundle is passed, so the event is logged with no custom parameters. The KYC and
        // PEP events below work the same way.
        val bundle = Bundle()
        firebaseAnalytics.logEvent("view_gdpr", bundle)
        Timber.d("logViewGDPR")
    }

    // Country selected by user
    fun logChangeMarket(market: String) {
        // The market is logged under the same "country" key that selectCurrency uses.
        val bundle = Bundle()
        bundle.putString("country", market)
        firebaseAnalytics.logEvent("change_market", bundle)
        // Runs after logEvent, so the event is logged before the user property changes. Both
        // receive the same market string.
        setMarket(market)
        Timber.d("logChangeMarket: market = $market")
    }

    /**
     * The delivery method id goes in the standard METHOD parameter; logPaymentMethodSelected
     * reuses that key for payment ids, so only the event name separates the two.
     */
    fun logDeliveryMethodSelected(deliveryMethodId: String, homeCurrencyCode: String, homeAmount: Double) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.METHOD, deliveryMethodId)
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, homeCurrencyCode)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, homeAmount)
        firebaseAnalytics.logEvent("select_delivery_method", bundle)
        Timber.d("logDeliveryMethodSelected, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount, method = $deliveryMethodId")
    }

    /**
     * Same shape as logDeliveryMethodSelected, with the event "select_payment_method".
     */
    fun logPaymentMethodSelected(paymentMethodId: String, homeCurrencyCode: String, homeAmount: Double) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.METHOD, paymentMethodId)
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, homeCurrencyCode)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, homeAmount)
        firebaseAnalytics.logEvent("select_payment_method", bundle)
        Timber.d("logPaymentMethodSelected, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount, method = $paymentMethodId")
    }

    /**
     * Reservation and order submissions share the CURRENCY/VALUE shape; only the event name tells
     * them apart.
     */
    fun logCurrencyReservation(homeCurrencyCode: String, homeAmount: Double) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, homeCurrencyCode)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, homeAmount)
        firebaseAnalytics.logEvent("send_currency_reservation", bundle)
        Timber.d("logCurrencyReservation, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount")
    }

    /**
     * Same shape as logCurrencyReservation, logged as "send_currency_order".
     */
    fun logCurrencyOrder(homeCurrencyCode: String, homeAmount: Double) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, homeCurrencyCode)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, homeAmount)
        firebaseAnalytics.logEvent("send_currency_order", bundle)
        Timber.d("logCurrencyOrder, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount")
    }

    /**
     * The card payment events here and below (start, finalize, cancel, fail) each send only the
     * home currency and amount.
     */
    fun logCardPaymentStarted(homeCurrencyCode: String, homeAmount: Double) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, homeCurrencyCode)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, homeAmount)
        firebaseAnalytics.logEvent("initiate_card_payment", bundle)
        Timber.d("logCardPaymentStarted, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount")
    }

    fun logSaleFinalized(homeCurrencyCode: String, homeAmount: Double) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, homeCurrencyCode)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, homeAmount)
        firebaseAnalytics.logEvent("finalize_sale", bundle)
        Timber.d("logSaleFinalized, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount")
    }

    /**
     * The amount logged is whatever the caller passes at cancellation time. Nothing here links it
     * to an earlier event.
     */
    fun logPurchaseCanceled(homeCurrencyCode: String, homeAmount: Double) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, homeCurrencyCode)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, homeAmount)
        firebaseAnalytics.logEvent("purchase_canceled", bundle)
        Timber.d("logPurchaseCanceled, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount")
    }

    fun logPaymentFailed(homeCurrencyCode: String, homeAmount: Double) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, homeCurrencyCode)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, homeAmount)
        firebaseAnalytics.logEvent("failed_payment", bundle)
        Timber.d("logPaymentFailed, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount")
    }

    /**
     * Accepting and declining an updated rate log the same parameters under different event names.
     * The new rate itself is not sent.
     */
    fun logAcceptUpdatedRate(homeCurrencyCode: String, homeAmount: Double) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, homeCurrencyCode)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, homeAmount)
        firebaseAnalytics.logEvent("accept_updated_rate", bundle)
        Timber.d("logAcceptUpdatedRate, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount")
    }

    fun logDeclineUpdatedRate(homeCurrencyCode: String, homeAmount: Double) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, homeCurrencyCode)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, homeAmount)
        firebaseAnalytics.logEvent("decline_updated_rate", bundle)
        Timber.d("logDeclineUpdatedRate, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount")
    }

    /**
     * Logs only currency and amount. No identity data is included in the bundle.
     */
    fun logSuccessfulIdentification(homeCurrencyCode: String, homeAmount: Double) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, homeCurrencyCode)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, homeAmount)
        firebaseAnalytics.logEvent("successful_identification", bundle)
        Timber.d("logSuccessfulIdentification, homeCurrencyCode = $homeCurrencyCode,homeAmount = $homeAmount")
    }

    /**
     * KYC and PEP start and completion are separate parameterless events, so pairing a start with
     * its completion depends on the analytics backend's own session data.
     */
    fun logKYCInitiated() {
        val bundle = Bundle()
        firebaseAnalytics.logEvent("kyc_initiated", bundle)
        Timber.d("logKYCInitiated")
    }

    fun logKYCCompleted() {
        val bundle = Bundle()
        firebaseAnalytics.logEvent("kyc_completed", bundle)
        Timber.d("logKYCCompleted")
    }

    fun logPEPInitiated() {
        val bundle = Bundle()
        firebaseAnalytics.logEvent("pep_initiated", bundle)
        Timber.d("logPEPInitiated")
    }

    fun logPEPCompleted() {
        val bundle = Bundle()
        firebaseAnalytics.logEvent("pep_completed", bundle)
        Timber.d("logPEPCompleted")
    }

    // User properties

    fun setMarket(market: String) {
        // Public, so callers can set the market property directly without logging a change_market
        // event. The same "market" key is overwritten on each call.
        firebaseAnalytics.setUserProperty("market", market)
        Timber.d("setMarket: $market")
    }

}
