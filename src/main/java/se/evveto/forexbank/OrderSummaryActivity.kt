/*
 * Shows the final summary of a currency reservation, lets the user confirm email and phone, then
 * submits the order and hands payment to the PiaSDK flow. The cart arrives as a parcelable intent
 * extra in onStart and updateUI renders it. Whenever one of the edit screens (request codes 3, 4,
 * 5) returns, the cart is replaced and rendered again. Pressing continue builds an Order from the
 * cart, sends it once through CurrencyRepository, keeps the returned id and starts payment. The
 * payment result comes back in onActivityResult, where success registers the sale and opens the
 * done screen, while a PRICE_CHANGED error refetches every item's price and asks the user to
 * accept the new total.
 */
package se.evveto.forexbank

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.moshi.KotlinJsonAdapterFactory
import com.squareup.moshi.Moshi

import eu.quamera.pia.PiaInterfaceConfiguration
import eu.quamera.pia.PiaSDK
import eu.quamera.pia.data.model.MerchantInfo
import eu.quamera.pia.data.model.OrderInfo
import eu.quamera.pia.data.model.PiaResult

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_order_summary.*

import moe.banana.jsonapi2.JsonBuffer

import retrofit2.HttpException

import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.SlipItem
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.remote.CalculatedRoundedAmountMeta
import se.evveto.forexbank.data.source.remote.Errors
import se.evveto.forexbank.data.source.remote.Order
import se.evveto.forexbank.extensions.isValidEmail
import se.evveto.forexbank.extensions.isValidPhoneNumber
import se.evveto.forexbank.extensions.validate
import se.evveto.forexbank.paymenthandlers.RegisterForexCardPaymentHandler
import se.evveto.forexbank.adapters.SlipCurrencyAdapter
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.NumberFormatUtil

import timber.log.Timber

/**
 * The cart, the two validity flags and the orderId/orderSent pair are shared by the click
 * handlers, the Rx callbacks and the activity-result handling, all of which run on the main
 * thread.
 */
class OrderSummaryActivity : BaseActivity() {

    var slipAdapter: SlipCurrencyAdapter? = null
    /**
     * Replaced with a new adapter on every updateUI call, so it always mirrors the current cart.
     */
    var cartAdapter: SlipCurrencyAdapter? = null
    /**
     * Most methods dereference this with !!, so they assume onStart or an edit-screen result has
     * already filled it.
     */
    var cart: CurrencyShoppingCart? = null
    /**
     * Set to true just before an edit screen is opened, so the next onStart does not reload the
     * original intent cart over the one replaced in onActivityResult. onStart clears it again.
     */
    var returning: Boolean = false
    /**
     * Written only by the validator callbacks and read by isComplete together with the field text.
     */
    var emailValid: Boolean = false
    var phoneValid: Boolean = false
    /**
     * The server-side id of the submitted order. It stays empty until sendOrder succeeds and is
     * saved across recreation.
     */
    var orderId: String = ""
    /**
     * Once true, continue skips the network call and goes straight to payment with the stored
     * orderId.
     */
    var orderSent: Boolean = false
    var isSlipExpanded: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_summary)

        // The overflow icon is replaced by the information drawable, so the menu_info entries
        // (about reservations, GDPR) open from an info button.
        val drawable = getDrawable(R.drawable.information)
        toolbar.overflowIcon = drawable
        toolbar.showOverflowMenu()

        setSupportActionBar(toolbar)
        setToolBarStyle(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Only the layout manager is set here. updateUI attaches the adapter because it runs from
        // onStart, after onCreate.
        initializeRecycler()

        setupValidators()

        delivery_method_button.setOnClickListener {
            Timber.d("Clicked delivery_method_button")
            // Both values are dereferenced with !!, so this handler relies on onStart having
            // loaded a cart.
            Analytics.logReturnToEarlierReservationStep(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
            changeDeliveryMethod()
        }

        cart_button.setOnClickListener {
            Timber.d("Clicked cart_button")
            Analytics.logReturnToEarlierReservationStep(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
            changeCurrencies()
        }

        continue_button.setOnClickListener {
            Timber.d("Clicked continue_button")
            // The button stays disabled until both contact fields pass validation.
            makeAndSendOrder()
        }
    }

    /**
     * Each field gets a predicate, the layout that shows its error text, and callbacks that record
     * the result and recompute the button state. Edits to either field can therefore enable or
     * disable continue.
     */
    private fun setupValidators() {
        email.validate(
                isValid = { it.isValidEmail() },
                layout = email_layout,
                errorMessage = getString(R.string.error_invalid_email),
                positive = { emailValid = true; enableContinuationIfComplete() },
                negative = { emailValid = false; enableContinuationIfComplete() })
        phone.validate(
                isValid = { it.isValidPhoneNumber(prefs.homeFlag?.toUpperCase()!!) },
                layout = phone_layout,
                errorMessage = getString(R.string.error_invalid_phone_number),
                positive = { phoneValid = true; enableContinuationIfComplete() },
                negative = { phoneValid = false; enableContinuationIfComplete() })
    }

    private fun enableContinuationIfComplete() {
        val enabled = isComplete()
        setContinueButtonEnabledState(enabled)
    }

    /**
     * Besides toggling isEnabled, the alpha drops to 0.2 so the disabled state is visible.
     */
    private fun setContinueButtonEnabledState(enabled: Boolean) {
        continue_button.isEnabled = enabled
        if (enabled)
            continue_button.alpha = 1.0f
        else
            continue_button.alpha = 0.2f
    }

    /**
     * True only when both fields are non-empty and both are flagged valid. For example, a valid
     * email with an empty phone field gives false.
     */
    private fun isComplete(): Boolean {
        return !((email.text.isNullOrEmpty() || !emailValid)
                || (phone.text.isNullOrEmpty() || !phoneValid))
    }

    override fun onStart() {
        super.onStart()

        // The intent cart is read only on a fresh start. On a return from an edit screen the cart
        // from onActivityResult is kept instead, and on any other return the cart held here.
        if (!returning && cart == null && intent.hasExtra("shopping_cart")) {
            cart = intent.extras?.getParcelable("shopping_cart")
            Timber.d("onStart: shopping cart = %s", cart)
        }

        updateUI()
        returning = false
    }

    /**
     * Fills the delivery section, contact fields, price slip and total from the current cart. It
     * is called again after every cart change (edit result, accepted new rate).
     */
    private fun updateUI() {
        Timber.d("Payment method = " + cart?.paymentMethod)
        showDeliveryDetails()

        contact_details_name.text = cart?.contactInformation?.fullName

        val emailIsNullOrBlank = cart?.contactInformation?.email.isNullOrBlank()
        // A blank email in the cart falls back to the one stored in prefs by setCartContactInfo,
        // so an earlier reservation's address is prefilled.
        if (emailIsNullOrBlank) {
            Timber.d("updateUI: isNullOrBlank() = true, cart?.contactInformation?.email = ${cart?.contactInformation?.email}")
            Timber.d("updateUI: setting UI field to ${prefs.reservationEmail}")
            email.setText(prefs.reservationEmail)
        } else {
            Timber.d("updateUI: isNullOrBlank() = false, cart?.contactInformation?.email = ${cart?.contactInformation?.email}")
            email.setText(cart?.contactInformation?.email)
        }

        // The phone uses the same fallback to the value saved in prefs from the previous order.
        val phoneIsNullOrBlank = cart?.contactInformation?.phoneNumber.isNullOrBlank()
        if (phoneIsNullOrBlank) {
            phone.setText(prefs.reservationPhone)
        } else {
            phone.setText(cart?.contactInformation?.phoneNumber)
        }

        // Builds one slip row per order item, then a fixed exchange fee row and an optional
        // shipping row.
        val slipItems = ArrayList<SlipItem>().apply {
            for (item in cart?.orderItems!!) {
                // The amount is truncated with toInt for the label, so 150.75 EUR is shown as "150
                // EUR", while the row price is the item's estimatedPrice in the home currency.
                val label = String.format("%s %s",
                        item.amount.toInt(),
                        item.currencyCode)
                add(SlipItem(label, item.estimatedPrice, prefs.homeCurrency!!))
            }
            // The exchange fee row is always added, with the amount 0.00.
            add(SlipItem(getString(R.string.slip_label_exchange_fee), 0.00, prefs.homeCurrency!!))
            // The shipping row is added only when the cart has a shipping fee, and it uses the
            // fee's own currency code rather than the home currency.
            if (cart?.shippingFee != null) {
                val label = getString(R.string.slip_label_shipping_fee)
                val amt = cart?.shippingFee?.amount!!
                val currency = cart?.shippingFee?.currencyCode!!
                add(SlipItem(label, amt, currency))
            }
        }
        Timber.d("updateUI: slipItems = $slipItems")
        cartAdapter = SlipCurrencyAdapter(slipItems)
        cart_recycler.adapter = cartAdapter
        cartAdapter?.notifyDataSetChanged()

        Timber.d("updateUI: Total = ${cart?.orderValue}")
        Timber.d("updateUI: Total formatted = ${String.format(getString(R.string.info_summary_total), NumberFormatUtil.formatCurrency(cart?.orderValue!!, 2, this), prefs.homeCurrency!!)}")
        // The displayed total is totalWithShipping with two decimals, inserted into the
        // info_summary_total format together with the home currency.
        total_amount.text = String.format(getString(R.string.info_summary_total),
                NumberFormatUtil.formatCurrency(cart?.totalWithShipping!!, 2, this), prefs.homeCurrency!!)
    }

    private fun showDeliveryDetails() {
        Timber.d("showDeliveryDetails: ${cart?.deliveryMethod?.deliveryMethodId}")
        // Only the store and postal delivery ids are handled. Any other id leaves the label and
        // text as they were.
        when (cart?.deliveryMethod?.deliveryMethodId) {
            "deliveryStore" -> {
                delivery_method_label.text = getString(R.string.label_delivery_method_pickup)
                delivery_method_text.text = cart?.deliveryMethod?.storeDescription
            }
            "deliveryPostal" -> {
                delivery_method_label.text = getString(R.string.label_delivery_method_postal)
                // Postal delivery shows the contact address as "street, zip city".
                delivery_method_text.text = StringBuilder()
                        .append(cart?.contactInformation?.streetAddress)
                        .append(", ")
                        .append(cart?.contactInformation?.zipCode)
                        .append(" ")
                        .append(cart?.contactInformation?.city).toString()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_info, menu)
        return true
    }

    /**
     * Up navigation goes through the same confirmation dialog as back, the settings entry is
     * consumed without any action, and unknown ids fall through to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled: Boolean
        when (item.itemId) {
            android.R.id.home -> {
                cancelOrder()
                handled = true
            }
            R.id.action_about_reservations -> {
                handled = launchAboutReservations()
            }
            R.id.action_about_gdpr -> {
                handled = launchAboutGDPR()
            }
            R.id.action_settings -> {
                handled = true
            }
            else -> {
                handled = super.onOptionsItemSelected(item)
            }
        }

        return handled
    }

    /**
     * super is not called, so back never leaves the screen directly. Only the confirmation dialog
     * can leave.
     */
    override fun onBackPressed() {
        cancelOrder()
    }

    /**
     * Asks for confirmation. The positive answer logs the cancellation and opens MainActivity, and
     * the negative one just closes the dialog.
     */
    private fun cancelOrder() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.cancel_purchase_dialog_title))
        builder.setMessage(getString(R.string.cancel_purchase_dialog_description))
        builder.setPositiveButton(getString(R.string.cancel_purchase_dialog_positive)) { dialog, _ ->
            Analytics.logPurchaseCanceled(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
            dialog.dismiss()
            val intent = Intent(this, MainActivity::class.java)
            // The overload that takes an options Bundle exists only from API 16, so older devices
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                startActivityForResult(intent, -1, null)
            } else {
                startActivityForResult(intent, -1)
            }
        }
        builder.setNegativeButton(getString(R.string.cancel_purchase_dialog_negative)) { dialog, _ ->
            dialog.cancel()
            enableContinuationIfComplete()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Returns true so onOptionsItemSelected reports the menu item as handled.
     */
    private fun launchAboutGDPR(): Boolean {
        val intent = Intent(this, GDPRActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, -1, null)
        } else {
            startActivityForResult(intent, -1)
        }

        return true
    }

    private fun launchAboutReservations(): Boolean {
        val intent = Intent(this, AboutReservationsActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, -1, null)
        } else {
            startActivityForResult(intent, -1)
        }

        return true
    }

    private fun returnCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun initializeRecycler() {
        // A one-column vertical grid behaves like a plain list of slip rows.
        val manager = GridLayoutManager(this, 1)
        manager.orientation = RecyclerView.VERTICAL
        cart_recycler.setLayoutManager(manager)
    }

    /**
     * Request code 5 is one of the three codes onActivityResult treats as an edit screen. The cart
     * and is_updating go along so that screen edits the existing reservation.
     */
    private fun changeDeliveryMethod() {
        returning = true
        val intent = Intent(this, DeliveryMethodActivity::class.java)
                .apply {
                    putExtra("shopping_cart", cart)
                    putExtra("is_updating", true)
                }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, Constants.PICK_DELIVERY_METHOD_REQUEST_CODE, null)
        } else {
            startActivityForResult(intent, Constants.PICK_DELIVERY_METHOD_REQUEST_CODE)
        }
    }

    private fun changeContactDetails() {
        returning = true
        val intent = Intent(this, ContactDetailsActivity::class.java)
                .apply {
                    putExtra("shopping_cart", cart)
                    putExtra("is_updating", true)
                }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, Constants.CONTACT_DETAILS_REQUEST_CODE, null)
        } else {
            startActivityForResult(intent, Constants.CONTACT_DETAILS_REQUEST_CODE)
        }
    }

    private fun changeCurrencies() {
        returning = true
        // Request code 3 routes the edited cart back through the same onActivityResult branch as
        // the delivery screen.
        val intent = Intent(this, CurrencyReservationActivity::class.java)
                .apply {
                    putExtra("shopping_cart", cart)
                    putExtra("is_updating", true)
                }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, Constants.SELECT_CURRENCY_REQUEST_CODE, null)
        } else {
            startActivityForResult(intent, Constants.SELECT_CURRENCY_REQUEST_CODE)
        }
    }

    /**
     * Copies the typed values into the cart, which the Order customer is built from next, and into
     * prefs for prefilling later reservations. It must run before the Order is built.
     */
    private fun setCartContactInfo() {
        cart?.contactInformation?.email = email.text.toString()
        cart?.contactInformation?.phoneNumber = phone.text.toString()
        prefs.reservationEmail = email.text.toString()
        prefs.reservationPhone = phone.text.toString()
    }

    /**
     * Runs on every continue tap, but the network call happens only the first time.
     * sendOrderIfNeeded decides between posting the order and reopening payment.
     */
    private fun makeAndSendOrder() {
        // The button is disabled first so repeated taps cannot start a second request. Only the
        // error paths of sendOrder enable it again.
        setContinueButtonEnabledState(false)
        setCartContactInfo()

        val order = Order()
        order.language = prefs.language
        order.market = prefs.market
        // A cart without a PEP answer is sent as not PEP.
        order.personIsPepFromKyc = cart?.customerIsPep ?: false
        // Name, email and phone must all be present, and !! enforces that.
        order.customer = Order.Customer(cart?.contactInformation?.fullName!!, cart?.contactInformation?.email!!, cart?.contactInformation?.phoneNumber!!)
        // kycProof is attached only when the transaction cache holds a non-empty proof.
        if (!transactionCache.kycProof.isNullOrEmpty()) {
            order.kycProof = transactionCache.kycProof!!

        }

        // Store pickup sends the store id and requested date, postal delivery sends only the
        // method name, and any other id leaves delivery unset.
        when (cart?.deliveryMethod?.deliveryMethodId) {
            "deliveryStore" -> {
                order.delivery = Order.Delivery(
                        cart?.deliveryMethod?.deliveryMethodName!!,
                        Order.Store(cart?.deliveryMethod?.storeId!!),
                        cart?.deliveryMethod?.requestedDate
                )
            }

            "deliveryPostal" -> {
                order.delivery = Order.Delivery(
                        cart?.deliveryMethod?.deliveryMethodName!!,
                        null,
                        null
                )
            }
        }

        order.payment = Order.Payment(cart?.paymentMethod!!)

        // Each cart item becomes a line item carrying its id, amount and the estimated price the
        // user saw on the slip.
        for (item in cart?.orderItems!!) {
            order.lineItems.add(Order.Item(
                    item.id,
                    item.amount,
                    item.estimatedPrice
            ))
        }

        Timber.d("makeAndSendOrder: Cart is now $cart")
        Timber.d("makeAndSendOrder: Grand total = ${cart?.totalWithShipping}")
        Timber.d("makeAndSendOrder: Order is now $order")
        sendOrderIfNeeded(order)
    }

    /**
     * Starts the PiaSDK payment for the whole cart total including shipping, in the home currency.
     * The order id is passed to RegisterForexCardPaymentHandler so the payment is tied to the
     * server-side order.
     */
    private fun launchNETS(orderId: String) {
        val orderInfo = OrderInfo(cart?.totalWithShipping!!, prefs.homeCurrency)
        val merchantInfo = MerchantInfo("YOUR_MERCHANT_ID", false)
        Timber.d("launchNETS: orderId = $orderId" + "useRealNets = true")
        Analytics.logCardPaymentStarted(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
        Bundle().apply {
            putParcelable("BUNDLE_MERCHANT_INFO", merchantInfo)
            putParcelable("BUNDLE_ORDER_INFO", orderInfo)
        }.let {
            // The save-card option is turned off on the shared configuration before start, so it
            // applies to this payment session.
            PiaInterfaceConfiguration.getInstance().setDisableSaveCardOption(true)
            PiaSDK.getInstance().start(this, it, RegisterForexCardPaymentHandler(orderId))
        }
    }

    @Suppress("unused")
    private fun warnIfDebugProduction(order: Order) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Varning!! Produktionsmiljö!!")
        builder.setMessage(" Du håller på att skicka en order i produktion med en debug-version av appen. Vill du verkligen det?")
        builder.setPositiveButton("Javisst, det är meningen") { dialog, _ ->
            sendOrderIfNeeded(order)
            dialog.dismiss()
        }
        builder.setNegativeButton("Nej, tack för påminnelsen!") { dialog, _ ->
            setContinueButtonEnabledState(true)
            dialog.cancel()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Codes 3, 4 and 5 come from the edit screens. Code 1000 is handled as the payment flow's
     * result, read from BUNDLE_COMPLETE_RESULT.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        val editRequestCodes = arrayListOf(Constants.PICK_DELIVERY_METHOD_REQUEST_CODE, Constants.CONTACT_DETAILS_REQUEST_CODE, Constants.SELECT_CURRENCY_REQUEST_CODE)
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode in editRequestCodes) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // On RESULT_OK the returned cart replaces the current one wholesale. On
                    // RESULT_CANCELED the current cart is only rendered again.
                    cart = data?.getParcelableExtra("shopping_cart")
                    Timber.d("Got returned cart: " + cart)
                    // A changed cart needs an order of its own, not payment of the one sent before.
                    orderSent = false
                    updateUI()
                }

                Activity.RESULT_CANCELED -> {
                    updateUI()
                }
            }

        } else if (requestCode == 1000) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Timber.d("onActivityResult: PIA_SDK_REQUEST RESULT_OK")
                    val result = data?.getParcelableExtra<PiaResult>("BUNDLE_COMPLETE_RESULT") as PiaResult
                    Timber.d("onActivityResult: PIA_SDK_REQUEST result = " + result)
                    // Only a successful PiaResult goes on to register the sale. A failed one is
                    // logged and reported in a snackbar.
                    if (result.isSuccess) {
                        Timber.d("onActivityResult: PIA_SDK_REQUEST Great Success! ")
                        finishOrderAndContinue()
                    } else {
                        Timber.e("onActivityResult: PIA_SDK_REQUEST payment did not succeed")
                        Analytics.logPaymentFailed(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
                        val message = getString(R.string.error_payment)
                        showErrorSnackbar(message)
                    }
                }

                Activity.RESULT_CANCELED -> {
                    Timber.d("onActivityResult: PIA_SDK_REQUEST was canceled!")
                    // Removes the processing snackbar shown when payment was launched, since no
                    // result follows a cancel.
                    hideProgressSnackbar()
                    Toast.makeText(this, R.string.message_payment_canceled, Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * Registers the sale for the transaction id in transactionCache. An empty id takes the failure
     * path without any network call.
     */
    private fun finishOrderAndContinue() {
        val transactionId = transactionCache.transactionId
        Timber.d("finishOrderAndContinue: Fetched transactionId: $transactionId")
        if (transactionId.isNotEmpty()) {
            // The request runs on the io scheduler and its callbacks on the main thread, because
            // they touch views and start activities. The subscription is kept in
            // compositeDisposable.
            CurrencyRepository.registerSale(transactionId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ _ ->
                        val intent = Intent(this, ReservationDoneActivity::class.java)
                                .apply {
                                    putExtra("shopping_cart", cart)
                                }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            startActivityForResult(intent, Activity.RESULT_OK, null)
                        } else {
                            startActivityForResult(intent, Activity.RESULT_OK)
                        }
                        // The id is cleared once the sale is registered, so later calls find it
                        // empty and do not register it twice.
                        transactionCache.transactionId = ""
                        Analytics.logSaleFinalized(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
                        // This screen finishes after opening the done screen, so back from there
                        // does not return to the summary.
                        finish()
                    }, { error ->
                        Timber.e(error, "Could not register sale")
                        Analytics.logPaymentFailed(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
                        val message = getString(R.string.error_payment)
                        showErrorSnackbar(message)
                    })
                    .addTo(compositeDisposable)
        } else {
            Timber.e("Could not register sale")
            Analytics.logPaymentFailed(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
            val message = getString(R.string.error_payment)
            showErrorSnackbar(message)
        }
    }

    /**
     * Prevents a second order from being created. After the first successful send, including after
     * recreation restored orderSent, continue reopens payment for the stored orderId instead of
     * posting again.
     */
    private fun sendOrderIfNeeded(order: Order) {
        if (!orderSent) {
            sendOrder(order)
        } else {
            launchNETS(orderId)
            val message = getString(R.string.message_processing_order)
            showProgressSnackbar(message)
            setContinueButtonEnabledState(false)
        }
    }

    /**
     * Posts the order with the cached JWT. On success it records the returned id and starts
     * payment. On failure it separates a price change from other errors.
     */
    private fun sendOrder(order: Order) {
        val message = getString(R.string.message_sending_order)
        showProgressSnackbar(message)
        CurrencyRepository.sendOrder(transactionCache.jwtToken, order)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ document ->
                    Timber.d("**************** Success!!!! " + document.get())
                    hideProgressSnackbar()

                    // Set before launching payment, so a cancelled or failed payment can be
                    // retried without creating another order.
                    orderSent = true

                    document.get().let {
                        // The order id is the id of the primary resource in the returned JSON:API
                        // document.
                        orderId = it.id
                    }


                    launchNETS(orderId)
                    val processingMessage = getString(R.string.message_processing_order)
                    showProgressSnackbar(processingMessage)
                    setContinueButtonEnabledState(false)
                    Analytics.logCurrencyOrder(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
                }, { error ->
                    Timber.e(error, "SendOrder error")
                    // Only HTTP errors carry a body worth parsing. Network and other exceptions go
                    // straight to the generic error.
                    if (error is HttpException) {
                        val responseString = error
                                .response()
                                ?.errorBody()
                                ?.string()
                        Timber.d("sendOrder: responseString = $responseString")

                        // The error body is decoded with Moshi into Errors, and only the first
                        // error's code is inspected. A body that is missing or doesn't decode
                        // gives no errors, so the generic error shows.
                        val errors = runCatching {
                            Moshi.Builder()
                                .add(KotlinJsonAdapterFactory())
                                .build()
                                .adapter(Errors::class.java)
                                .fromJson(responseString)
                        }.getOrNull()

                        Timber.d("sendOrder: errors = $errors")
                        // PRICE_CHANGED starts a price refresh instead of an error message. The
                        // continue button stays disabled while the new prices load.
                        if (errors?.errors?.firstOrNull()?.code == "PRICE_CHANGED") {
                            hideProgressSnackbar()
                            onPriceChange()
                        } else {
                            hideProgressSnackbar()
                            val errorMessage = getString(R.string.error_sending_order)
                            showErrorSnackbar(errorMessage)
                            // Enabled again so the user can retry sending the same order.
                            setContinueButtonEnabledState(true)
                        }
                    } else {
                        hideProgressSnackbar()
                        val errorMessage = getString(R.string.error_sending_order)
                        showErrorSnackbar(errorMessage)
                        setContinueButtonEnabledState(true)

                    }
                })
                .addTo(compositeDisposable)
    }

    /**
     * Refetches the price of every item, one after another from the first, so the new-rate dialog
     * comes after the final item's response, when every price is new. With three items (indices
     * 0, 1, 2) only index 2 gets lastOne = true.
     */
    private fun onPriceChange() = updateItemPrice(0)

    private fun updateItemPrice(index: Int) {
        val item = cart?.orderItems!![index]
        val lastOne: Boolean = (index == cart?.orderItems?.size!! - 1)
        Timber.d("updateItemPrice: $item, lastOne = $lastOne")
        // Asks for a new rate for the item's id and current estimated price. The callbacks run on
        // the main thread.
        CurrencyRepository.fetchExchangeRate(item.id, item.estimatedPrice)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val moshi = Moshi.Builder()
                            .add(KotlinJsonAdapterFactory())
                            .build()
                    val jsonAdapter = moshi.adapter(CalculatedRoundedAmountMeta::class.java)
                    // The response meta is a JsonBuffer that is decoded lazily with a Moshi
                    // adapter for CalculatedRoundedAmountMeta.
                    val buffer = response.meta as JsonBuffer<CalculatedRoundedAmountMeta>
                    val meta = buffer.get(jsonAdapter) as CalculatedRoundedAmountMeta

                    val newRate = meta.resultingSourceCurrencyAmount
                    // Overwrites the item's amount and estimated price in place, so the cart itself
                    // carries the rounded amount and its new price into the next Order.
                    item.amount = meta.resultingTargetCurrencyAmount!!
                    item.estimatedPrice = newRate!!

                    if (lastOne) {
                        // Only the final item's response raises the dialog, which shows the cart
                        // total with every item's new price.
                        alertUserAboutNewRate()
                    } else {
                        updateItemPrice(index + 1)
                    }
                }, { error ->
                    Timber.e(error, "Could not fetch new rate for $item")
                    val errorMessage = getString(R.string.error_fetching_new_rate)
                    showErrorSnackbar(errorMessage)
                    // Enabled again so the user can retry the order.
                    setContinueButtonEnabledState(true)
                }
                )
                .addTo(compositeDisposable)
    }

    /**
     * Shows the cart total with the new rates. Accepting renders the summary again so the user can
     * submit a fresh order, and declining leads into the cancel confirmation.
     */
    private fun alertUserAboutNewRate() {
        val context = this
        val builder = AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.new_price_dialog_title))
        builder.setMessage(String.format(getString(R.string.new_price_dialog_body),
                NumberFormatUtil.formatCurrency(cart?.totalWithShipping!!, 2, context),
                prefs.homeCurrency
        ))
        builder.setPositiveButton(getString(R.string.new_price_dialog_positive)) { dialog, _ ->
            Analytics.logAcceptUpdatedRate(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
            dialog.dismiss()
            // orderSent is still false after a price change, so the next continue builds and posts
            // a new order with the updated prices.
            updateUI()
        }
        builder.setNegativeButton(getString(R.string.new_price_dialog_negative)) { dialog, _ ->
            Analytics.logDeclineUpdatedRate(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
            dialog.cancel()
            cancelOrder()
        }
        val dialog = builder.create()
        dialog.show()
    }

    // Keeps the sent order across recreation so it is not sent again, and the cart with its edits
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Timber.d("onSaveInstanceState")
        outState.putString("orderId", orderId)
        outState.putBoolean("orderSent", orderSent)
        outState.putParcelable("shopping_cart", cart)
    }

    /**
     * A missing bundle or key restores an empty id and false, which means the order counts as not
     * sent yet. A saved cart replaces the intent's one that onStart, which runs before, has shown.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        Timber.d("onRestoreInstanceState")
        orderId = savedInstanceState?.getString("orderId") ?: ""
        orderSent = savedInstanceState?.getBoolean("orderSent") ?: false
        savedInstanceState?.getParcelable<CurrencyShoppingCart>("shopping_cart")?.let { cart = it; updateUI() }
    }
}
