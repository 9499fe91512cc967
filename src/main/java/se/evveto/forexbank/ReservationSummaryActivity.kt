/*
 * Shows the final summary of a currency reservation before it is sent and lets the user go back to
 * edit the store, contact details or currencies. The cart arrives as the "shopping_cart"
 * Parcelable extra and is read in onStart. Each edit screen is started for a result with the cart
 * and "is_updating"; onActivityResult takes the returned cart and redraws. The returning flag
 * keeps onStart from replacing an edited cart with the one from the original intent. Continue
 * builds a Reservation from the cart and sends it off the main thread, then opens the done screen
 * and finishes.
 */
package se.evveto.forexbank

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_reservation_summary.*

import se.evveto.forexbank.adapters.SlipCurrencyAdapter
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.SlipItem
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.remote.Reservation
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.NumberFormatUtil

import timber.log.Timber

class ReservationSummaryActivity : BaseActivity() {

    /**
     * Set to true just before an edit screen is launched; onStart reads it once and clears it, so
     * the launching intent's cart is only loaded on a fresh start.
     */
    var returning: Boolean = false
    /**
     * Current order state; most methods force-unwrap it and its nested fields, so it must be
     * non-null once onStart has run.
     */
    var cart: CurrencyShoppingCart? = null

    /**
     * Rebuilt from scratch on every updateUI call rather than updated in place.
     */
    var slipAdapter: SlipCurrencyAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservation_summary)
        val drawable = getDrawable(R.drawable.information)
        toolbar.overflowIcon = drawable
        toolbar.showOverflowMenu()
        setSupportActionBar(toolbar)

        setToolBarStyle(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        initializeRecycler()

        delivery_method_button.setOnClickListener {
            Timber.d("Clicked delivery_method_button")
            // Each back-to-step listener force-unwraps the cart's currency code and shipping
            // total, so it throws if the cart is missing when tapped.
            Analytics.logReturnToEarlierReservationStep(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
            changeStore()
        }
        contact_details_button.setOnClickListener {
            Timber.d("Clicked contact_details_button")
            Analytics.logReturnToEarlierReservationStep(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
            changeContactDetails()
        }
        cart_button.setOnClickListener {
            Timber.d("Clicked cart_button")
            Analytics.logReturnToEarlierReservationStep(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
            changeCurrencies()
        }

        continue_button.setOnClickListener {
            Timber.d("Clicked continue_button")
            makeAndSendReservation()
        }
    }

    override fun onStart() {
        super.onStart()

        // Only a fresh entry loads the cart from the intent; when coming back from an edit step
        // or any other screen the cart held here must not be overwritten by the stale original
        // extra.
        if (!returning && cart == null && intent.hasExtra("shopping_cart")) {
            /* Not coming back from an earlier step and there's a cart */
            cart = intent.extras?.getParcelable("shopping_cart")
            Timber.d("onStart: shopping cart = $cart")
        }

        updateUI()
        // Cleared after one use; a later restart, such as returning from the info screens, keeps
        // the cart held here.
        returning = false
    }

    /**
     * Fills the delivery and contact texts, rebuilds the slip list and formats the total; requires
     * cart, its orderItems, orderValue and prefs.homeCurrency to be non-null.
     */
    private fun updateUI() {
        delivery_method_text.text = cart?.deliveryMethod?.storeDescription
        contact_details_name.text = cart?.contactInformation?.fullName
        contact_details_email.text = cart?.contactInformation?.email
        contact_details_phone.text = cart?.contactInformation?.phoneNumber

        val slipItems = ArrayList<SlipItem>()
        cart?.orderItems!!.forEach {
            // The amount is truncated to a whole number for the label, e.g. 500.75 of EUR shows as
            // "500 EUR".
            val name = String.format("%s %s", it.amount.toInt(), it.currencyCode)
            slipItems.add(SlipItem(name, it.estimatedPrice, prefs.homeCurrency!!))
        }
        // An exchange-fee row is always appended with amount 0.0 in the home currency.
        slipItems.add(SlipItem(getString(R.string.slip_label_exchange_fee), 0.0, prefs.homeCurrency!!))
        // A shipping row is added only when the cart has a shipping fee, and it uses the fee's own
        // currency code rather than the home currency.
        if (cart?.shippingFee != null) {
            slipItems.add(SlipItem(getString(R.string.slip_label_shipping_fee), cart?.shippingFee?.amount!!, cart?.shippingFee?.currencyCode!!))
        }
        Timber.d("updateUI: slipItems = $slipItems")
        slipAdapter = SlipCurrencyAdapter(slipItems)
        slip_recycler.adapter = slipAdapter
        slipAdapter?.notifyDataSetChanged()

        Timber.d("updateUI: Total = ${cart?.orderValue}")
        val totalString = getString(R.string.info_summary_total)
        val formattedOrderValueString = NumberFormatUtil.formatCurrency(cart?.orderValue!!, 2, this)
        val formattedTotalString = String.format(totalString, formattedOrderValueString, prefs.homeCurrency!!)
        Timber.d("updateUI: Total formatted = $formattedTotalString")
        // The total uses R.string.info_summary_total as a format with the order value at two
        // decimals and the home currency code.
        total_amount.text = String.format(getString(R.string.info_summary_total), NumberFormatUtil.formatCurrency(cart?.orderValue!!, 2, this), prefs.homeCurrency!!)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_info, menu)
        return true
    }

    /**
     * Returning true marks the item as handled; the about screens report true through their launch
     * helpers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_about_reservations -> {
                launchAboutReservations()
            }
            R.id.action_settings -> {
                true
            }
            R.id.action_about_gdpr -> {
                launchAboutGDPR()
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun launchAboutGDPR(): Boolean {
        val intent = Intent(this, GDPRActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // A negative request code means no result is delivered back to onActivityResult for
            // these info screens.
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

    @Suppress("OverridingDeprecatedMember")
    override fun onBackPressed() {
        cancelReservation(cart)
    }

    private fun initializeRecycler() {
        val gridLayoutManager = GridLayoutManager(this, 1) // A single span makes the grid behave as a list
        gridLayoutManager.orientation = GridLayoutManager.VERTICAL

        slip_recycler.layoutManager = gridLayoutManager
    }

    private fun changeStore() {
        // Set before launching so the following onStart keeps the cart that onActivityResult
        // supplies.
        returning = true
        val changeStoreIntent = Intent(this, StorePickerActivity::class.java)
        changeStoreIntent.putExtra("shopping_cart", cart)
        // "is_updating" tells the target screen it is editing an existing cart.
        changeStoreIntent.putExtra("is_updating", true)
        // Request code 2: change store
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(changeStoreIntent, Constants.PICK_STORE_REQUEST_CODE, null)
        } else {
            startActivityForResult(changeStoreIntent, Constants.PICK_STORE_REQUEST_CODE)
        }
    }

    private fun changeContactDetails() {
        returning = true
        val contactDetailsIntent = Intent(this, ContactDetailsActivity::class.java)
        contactDetailsIntent.putExtra("shopping_cart", cart)
        contactDetailsIntent.putExtra("is_updating", true)
        // Request code 4: change contact details
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(contactDetailsIntent, Constants.CONTACT_DETAILS_REQUEST_CODE, null)
        } else {
            startActivityForResult(contactDetailsIntent, Constants.CONTACT_DETAILS_REQUEST_CODE)
        }
    }

    private fun changeCurrencies() {
        returning = true
        val changeCurrenciesIntent = Intent(this, CurrencyReservationActivity::class.java)
        changeCurrenciesIntent.putExtra("shopping_cart", cart)
        changeCurrenciesIntent.putExtra("is_updating", true)
        // Request code 3: change currencies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(changeCurrenciesIntent, Constants.SELECT_CURRENCY_REQUEST_CODE, null)
        } else {
            startActivityForResult(changeCurrenciesIntent, Constants.SELECT_CURRENCY_REQUEST_CODE)
        }

    }

    /**
     * Requires fullName, email, phoneNumber and storeId to be set in the cart, since each is
     * force-unwrapped; requestedDate may be null.
     */
    private fun makeAndSendReservation() {
        // Disabled first so repeated taps cannot send the same reservation twice; it is re-enabled
        // only after the request fails or succeeds.
        continue_button.isEnabled = false
        val reservation = Reservation()
        reservation.language = prefs.language
        reservation.market = prefs.market

        reservation.customer = Reservation.Customer(cart?.contactInformation?.fullName!!,
                cart?.contactInformation?.email!!,
                cart?.contactInformation?.phoneNumber!!)
        reservation.delivery = Reservation.Delivery(Reservation.Store(cart?.deliveryMethod?.storeId!!), cart?.deliveryMethod?.requestedDate)
        cart?.orderItems!!.forEach {
            // Each order item becomes a line item carrying its id, amount and estimated price.
            reservation.lineItems.add(Reservation.Item(it.id, it.amount, it.estimatedPrice))
        }

        sendReservation(reservation)

    }

    private fun warnIfDebugProduction(reservation: Reservation) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Varning!! Produktionsmiljö!!")
        builder.setMessage(" Du håller på att skicka en reservation i produktion med en debug-version av appen. Vill du verkligen det?")

        builder.setPositiveButton("Javisst, det är meningen") { di, _ ->
            sendReservation(reservation)
            di.dismiss()
        }

        builder.setNegativeButton("Nej, tack för påminnelsen!") { di, _ ->
            continue_button.isEnabled = true
            di.cancel()
        }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request codes 2, 4 and 3 match the store, contact details and currencies launches;
        // any other code, including the -1 launches, is ignored here.
        val intentCodes = listOf(Constants.PICK_STORE_REQUEST_CODE, Constants.CONTACT_DETAILS_REQUEST_CODE, Constants.SELECT_CURRENCY_REQUEST_CODE)
        super.onActivityResult(requestCode, resultCode, data)
        if (intentCodes.contains(requestCode)) {
            // Got return from target Activity
            if (resultCode == Activity.RESULT_OK) {
                // Target returned an updated cart
                cart = data?.getParcelableExtra("shopping_cart")
                Timber.d("Got returned cart: $cart")
                updateUI()

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelled, keep the current cart
                updateUI()
            }
        }
    }

    private fun sendReservation(reservation: Reservation) {
        showProgressSnackbar(getString(R.string.message_sending_reservation))
        // The analytics event is logged before the request runs, so it is recorded whether or not
        // sending succeeds.
        Analytics.logCurrencyReservation(cart!!.homeCurrencyCode, cart!!.orderValue)

        // The request runs on the io scheduler, and both callbacks run on the main thread because
        // they touch views and start activities.
        CurrencyRepository.sendReservation(reservation)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val reservationResponse: Reservation? = response.get()
                    Timber.d("**************** Success!!!! $reservationResponse")
                    hideProgressSnackbar()

                    // The done screen receives the same cart that was sent, and this activity
                    // finishes so back navigation cannot return to the summary.
                    val intent = Intent(this, ReservationDoneActivity::class.java)
                    intent.putExtra("shopping_cart", cart)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        startActivityForResult(intent, -1, null)
                    } else {
                        startActivityForResult(intent, -1)
                    }

                    finish()
                    continue_button.isEnabled = true

                }, { e: Throwable? ->
                    Timber.e(e, "SendReservation error")
                    hideProgressSnackbar()
                    showErrorSnackbar(getString(R.string.error_sending_reservation))

                    continue_button.isEnabled = true

                })
                .addTo(compositeDisposable)
    }

}
