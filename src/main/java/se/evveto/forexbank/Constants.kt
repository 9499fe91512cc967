/*
 * Holds app-wide constants in one singleton: tag and key strings, analytics event names, date and
 * number format patterns, reservation and typing time limits, activity request codes and lists of
 * exit-code strings. Most members are const val, so their values are compiled into each use site.
 * The lists are plain vals, built when the object is first accessed.
 */
package se.evveto.forexbank

object Constants {
    // Tags
    const val TAG_COUNTRY = "country"
    const val TAG_HOME_CURRENCY = "home_currency"
    const val TAG_OUT_CURRENCY = "out_currency"

    const val TAG_DIRECTION = "direction"
    const val TAG_DIRECTION_SELL_FOREIGN = "direction_sell_foreign"

    const val TAG_HOME_AMOUNT = "home_amount"
    const val TAG_OUT_AMOUNT = "out_amount"

    const val TAG_STORE = "store"
    const val TAG_CONTEXT = "context"
    const val TAG_MESSAGE = "message"

    // Time formats
    const val minuteDateFormat: String = "yyyy-MM-dd kk:mm"
    /**
     * The minute pattern above uses kk, the 1–24 hour field, so midnight prints as 24:00 rather
     * than 00:00. This day pattern keeps only the date part of that layout.
     */
    const val dayDateFormat: String = "yyyy-MM-dd"

    // Shopping cart
    const val KEY_SHOPPING_CART = "shopping_cart"

    // Identity check
    const val KEY_DELIVERY_PAYMENT_OPTIONS = "delivery_payment_options"
    const val KEY_QUESTIONNAIRE_NO = "questionnaire_no"
    const val KEY_QUESTIONNAIRES = "questionnaires"
    const val KEY_QUESTION_SEQ_NO = "question_seq_no"
    const val KEY_SELECTED_COUNTRY = "selected_country"
    const val KEY_COUNTRY_TO_CHANGE = "country_to_change"
    const val KEY_IS_UPDATING = "is_updating"
    /**
     * The constant's name and its string value differ, so lookups must go through the constant
     * rather than a literal guessed from the name.
     */
    const val KEY_ESTIMATED_PRICE_OF_CHANGING_AMOUNT = "price_to_change"
    const val KEY_IS_AMOUNT_CHANGE = "is_amount_change"
    const val KEY_CURRENCY_TO_CHANGE = "currency_to_change"

    // Config
    const val fetchEveryTime: Boolean = false

    // Reservation
    const val daysReservationMaxLimit: Long = 30
    /**
     * Reservation limits span 3 to 30 days. Both are Long, while the age limit below is Int, so
     * comparing them against a day count of the other type needs a conversion.
     */
    const val daysReservationMinLimit: Long = 3
    const val daysOldAgeLimit: Int = 3

    // Typing of search text
    const val typingFinishedMillis: Long = 1000

    // Analytics events
    const val EVENT_CONVERT_CURRENCY = "convert_currency"
    const val EVENT_SWITCH_DIRECTION = "switch_direction"
    const val EVENT_CHANGE_MARKET = "change_market"
    const val EVENT_ACCEPT_UPDATED_RATE = "accept_updated_rate"
    const val EVENT_DECLINE_UPDATED_RATE = "decline_updated_rate"
    const val EVENT_START_CURRENCY_RESERVATION = "start_currency_reservation"
    const val EVENT_RETURN_TO_RESERVATION_STEP = "return_to_reservation_step"
    const val EVENT_SELECT_DELIVERY_METHOD = "select_delivery_method"
    const val EVENT_SELECT_PAYMENT_METHOD = "select_payment_method"
    const val EVENT_SEARCH_STORE = "search_store"
    const val EVENT_SELECT_PICKUP_STORE = "select_pickup_store"
    const val EVENT_EDIT_SHOPPING_CART_ITEM = "edit_shopping_cart_item"
    const val EVENT_GOTO_SUMMARY = "goto_summary"
    const val EVENT_GOTO_STORE_PICKER = "goto_store_picker"
    const val EVENT_VIEW_GDPR = "view_gdpr"
    const val EVENT_KYC_INITIATED = "kyc_initiated"
    const val EVENT_KYC_COMPLETED = "kyc_completed"
    const val EVENT_PEP_INITIATED = "pep_initiated"
    const val EVENT_PEP_COMPLETED = "pep_completed"
    const val EVENT_SUCCESSFUL_IDENTIFICATION = "successful_identification"
    const val EVENT_FINALIZE_SALE = "finalize_sale"
    const val EVENT_SEARCH_CURRENCY = "search_currency"
    const val EVENT_SEND_CURRENCY_RESERVATION = "send_currency_reservation"
    const val EVENT_SEND_CURRENCY_ORDER = "send_currency_order"
    const val EVENT_ADD_CURRENCY_TO_CART = "add_currency_to_cart"
    const val EVENT_REMOVE_CURRENCY_FROM_CART = "remove_currency_from_cart"
    const val EVENT_INITIATE_CARD_PAYMENT = "initiate_card_payment"
    const val EVENT_SELECT_STORE = "select_store"
    const val EVENT_SELECT_CURRENCY = "select_currency"
    const val EVENT_PURCHASE_CANCELED = "purchase_canceled"
    const val EVENT_FAILED_PAYMENT = "failed_payment"
    const val EVENT_ERROR_SHOWN = "error_shown"

    // User properties
    const val USER_PROP_MARKET = "market"

    // Activity request codes
    const val ADD_PRODUCT_REQUEST_CODE: Int = 1
    /**
     * The request codes run from 1 to 8 with no repeats, which keeps each one distinguishable. A
     * new code needs a value not yet used.
     */
    const val PICK_STORE_REQUEST_CODE: Int = 2
    const val SELECT_CURRENCY_REQUEST_CODE: Int = 3
    const val CONTACT_DETAILS_REQUEST_CODE: Int = 4
    const val PICK_DELIVERY_METHOD_REQUEST_CODE: Int = 5
    const val BANKID_REQUEST_CODE = 6
    const val PICK_PAYMENT_METHOD_REQUEST_CODE = 7
    const val PICK_COUNTRY_REQUEST_CODE = 8

    // API
    const val APP_API_VERSION = "v1"
    const val PRODUCT_TYPE_COUNTER_SERVICE = "CounterService"

    // Formats
    const val currencyRateFormat : String = "%.4f"
    /**
     * %d accepts only integral arguments, and formatting a Double with it throws
     * IllegalFormatConversionException. The rate format above rounds to four decimals, so
     * 0.09876543 gives 0.0988.
     */
    const val currencyIntegerFormat : String = "%d"
    const val slipLabelFormat : String = "%s %s"

    // Opening hours
    val workingDays = arrayListOf("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY")

    /**
     * The two sub-lists must stay declared above HANDLE_EXIT_CODES. Object properties initialise
     * in order, so a later declaration would still be null when the sum is built.
     */
    val EXIT_CODES_TOO_YOUNG = listOf("EXIT_CODE_118", "EXIT_CODE_119")
    val EXIT_CODES_NOT_FOUND = listOf("EXIT_CODE_105", "EXIT_CODE_116", "EXIT_CODE_126")
    /**
     * Joins the two base codes with both sub-lists, giving seven entries in declaration order.
     */
    val HANDLE_EXIT_CODES = listOf("EXIT_CODE_103", "EXIT_CODE_104") + EXIT_CODES_TOO_YOUNG + EXIT_CODES_NOT_FOUND

    const val BANKID_PACKAGE_SIGNATURE = "com.bankid.bus"
}
