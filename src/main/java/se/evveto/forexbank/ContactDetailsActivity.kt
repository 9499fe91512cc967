/*
 * Collects the customer's name, email and phone for a currency order, shows the order as a
 * collapsible slip of line items with a total, and passes the cart on. onStart reads the cart and
 * an updating flag from the launching intent, then fills the fields, preferring the cart's contact
 * data over the values remembered in prefs. Each field's validator callback sets its own validity
 * flag and re-evaluates isComplete, which enables or dims the continue button. Before the cart
 * leaves the screen, setCartContactInfo copies the fields into it and into prefs, so a later visit
 * starts pre-filled.
 */
package se.evveto.forexbank

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.android.synthetic.main.activity_contact_details.*
import se.evveto.forexbank.adapters.SlipCurrencyAdapter
import se.evveto.forexbank.data.model.ContactInformation
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.SlipItem
import se.evveto.forexbank.extensions.collapse
import se.evveto.forexbank.extensions.expand
import se.evveto.forexbank.extensions.isValidEmail
import se.evveto.forexbank.extensions.isValidFullName
import se.evveto.forexbank.extensions.isValidPhoneNumber
import se.evveto.forexbank.extensions.validate
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.NumberFormatUtil
import timber.log.Timber

class ContactDetailsActivity : BaseActivity() {

    /**
     * Tracks whether detail_section is open, and rotateExpander reads it to pick the arrow angle,
     * so it must change together with the expand or collapse animation.
     */
    var isSlipExpanded = false

    var slipAdapter: SlipCurrencyAdapter? = null
    var cart: CurrencyShoppingCart? = null
    /**
     * Set from the is_updating extra. When true, continue returns the edited cart to the caller
     * instead of moving on to payment.
     */
    var isUpdating = false
    /**
     * These three flags are written only by the validator callbacks in setupValidators, and all of
     * them must be true for isComplete.
     */
    var nameValid = false
    var emailValid = false
    var phoneValid = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_details)
        var overflow_icon = getDrawable(R.drawable.information)
        toolbar.overflowIcon = overflow_icon
        toolbar.showOverflowMenu()
        setSupportActionBar(toolbar)
        setToolBarStyle(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        expander.setOnClickListener {
            toggleSlip()
        }
        // Rechecks isComplete on every tap, so nothing happens unless all three fields currently
        // hold valid text.
        continue_button.setOnClickListener {
            if (this.isComplete()) {
                // The contact data is written into the cart before either branch, so both the
                // returned cart and the forwarded cart carry it.
                setCartContactInfo()
                if (isUpdating) {
                    val resultIntent = Intent()
                    resultIntent.putExtra("shopping_cart", cart)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                } else {
                    val intent = Intent(this, PaymentMethodActivity::class.java)
                    intent.putExtra("shopping_cart", cart)
                    startActivityForResult(intent, RESULT_OK)
                }
            }
        }
        // The slip starts collapsed, and rotateExpander then sets the arrow to 180 degrees to
        // match isSlipExpanded being false.
        detail_section.visibility = View.GONE //GONE
        reservation_info_layout.visibility = View.GONE
        rotateExpander()
        initializeRecycler()
        setupValidators()

        link_gdpr.setOnClickListener {
            Analytics.logViewGDPR()
            setCartContactInfo()
            startActivityForResult(Intent(this, GDPRActivity::class.java), RESULT_OK)
        }
    }

    private fun setupValidators() {
        name.validate(
                { text -> text.isValidFullName() },
                name_layout,
                getString(R.string.error_invalid_name),
                {
                    nameValid = true
                    enableContinuationIfComplete()
                },
                {
                    nameValid = false
                    enableContinuationIfComplete()
                })

        email.validate(
                { text -> text.isValidEmail() },
                email_layout,
                getString(R.string.error_invalid_email),
                {
                    emailValid = true
                    enableContinuationIfComplete()
                },
                {
                    emailValid = false
                    enableContinuationIfComplete()
                })

        // The phone rule depends on the upper-cased home flag from prefs, which must be non-null.
        // The same number can therefore pass or fail depending on that setting.
        phone.validate(
                { text -> text.isValidPhoneNumber(prefs.homeFlag!!.toUpperCase()) },
                phone_layout,
                getString(R.string.error_invalid_phone_number),
                {
                    phoneValid = true
                    enableContinuationIfComplete()
                },
                {
                    phoneValid = false
                    enableContinuationIfComplete()
                })
    }

    /**
     * Runs after every validity change, so the button always reflects the current three flags.
     */
    private fun enableContinuationIfComplete() {
        setContinueButtonEnabledState(isComplete())
    }

    private fun setContinueButtonEnabledState(enabled: Boolean) {
        continue_button.isEnabled = enabled
        // A disabled button stays visible but is faded to 20% opacity.
        if (enabled) continue_button.alpha = 1f else continue_button.alpha = 0.2f
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_info, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // Consumed with no action.
            R.id.action_settings -> true
            R.id.action_about_gdpr -> launchAboutGDPR()
            R.id.action_about_reservations -> launchAboutReservations()
            // The up arrow cancels but still sends the cart back with whatever contact data was
            // typed, using RESULT_CANCELED.
            android.R.id.home -> {
                returnCancel()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun launchAboutGDPR(): Boolean {
        // Saving first keeps the typed data in the cart and in prefs while the info screen is
        // shown.
        setCartContactInfo()
        val intent = Intent(this, GDPRActivity::class.java)
        startActivityForResult(intent, RESULT_OK)
        return true
    }

    private fun launchAboutReservations(): Boolean {
        setCartContactInfo()
        val intent = Intent(this, AboutReservationsActivity::class.java)
        startActivityForResult(intent, RESULT_OK)
        return true
    }

    private fun returnCancel() {
        val resultIntent = Intent()
        setCartContactInfo()
        resultIntent.putExtra("shopping_cart", cart)
        setResult(Activity.RESULT_CANCELED, resultIntent)
        finish()
    }

    /**
     * Because the extras are read here rather than in onCreate, the fields are refilled from the
     * cart or from prefs each time the screen becomes visible. This replaces any unsaved edits.
     */
    override fun onStart() {
        super.onStart()
        if (intent.hasExtra("shopping_cart")) {
            cart = intent.extras?.getParcelable("shopping_cart")
            Timber.d("onStart: shopping cart = " + cart)
        }
        if (intent.hasExtra("is_updating")) {
            isUpdating = intent.extras?.getBoolean("is_updating") ?: false
            Timber.d("onStart: is updating = " + isUpdating)
        }
        //Deselect text
        name_layout.clearFocus()
        name.clearFocus()
        //display overview
        updateUI()
    }

    /**
     * Prefers the cart's contact information and falls back to the last values saved in prefs only
     * when it is absent. The slip is rebuilt from scratch on each call: one row per order item,
     * then an exchange fee fixed at 0.0, then the shipping fee if the cart has one. Requires the
     * cart, its orderItems and its orderValue to be non-null.
     */
    private fun updateUI() {
        cart?.contactInformation?.let { contact ->
            name.setText(contact.fullName)
            email.setText(contact.email)
            phone.setText(contact.phoneNumber)
        } ?: run {
            name.setText(prefs.reservationName)
            email.setText(prefs.reservationEmail)
            phone.setText(prefs.reservationPhone)
        }
        val slips: ArrayList<SlipItem> = arrayListOf()
        for (item in cart?.orderItems!!) {
            // Each label is the amount formatted with decimals = 0, a space, and the item's
            // currency code. For example, amount 500 with code EUR gives the formatted 500
            // followed by " EUR". The price is shown in the home currency.
            slips.add(SlipItem(
                    String.format("%s %s", // formatted amount followed by the currency code
                            NumberFormatUtil.formatCurrency(item.amount, decimals = 0, context = this),
                            item.currencyCode),
                    item.estimatedPrice,
                    prefs.homeCurrency!!))
        }
        slips.add(SlipItem(getString(R.string.slip_label_exchange_fee), 0.0, prefs.homeCurrency!!))
        cart?.shippingFee?.apply {
            slips.add(SlipItem(getString(R.string.slip_label_shipping_fee), amount!!, currencyCode!!))
        }
        slipAdapter = SlipCurrencyAdapter(slips)
        slip_recycler.adapter = slipAdapter
        slipAdapter?.notifyDataSetChanged()
        // The total uses two decimals, while the item labels are rounded to whole units.
        total_amount.text = NumberFormatUtil.formatCurrency(cart?.orderValue!!, decimals = 2, context = this)
    }

    private fun initializeRecycler() {
        // A one-column grid lays the rows out like a vertical list.
        val recylerViewLayoutManager = GridLayoutManager(this, 1)
        recylerViewLayoutManager.orientation = GridLayoutManager.VERTICAL
        slip_recycler.layoutManager = recylerViewLayoutManager


    }
    /**
     * Requires both non-empty text and the matching validity flag for all three fields.
     */
    fun isComplete() =
        !name.text.isNullOrEmpty()
        && nameValid
        && !email.text.isNullOrEmpty()
        && emailValid
        && !phone.text.isNullOrEmpty()
        && phoneValid

    /**
     * Replaces any existing contact information in the cart. If cart is null, only prefs are
     * updated.
     */
    fun setCartContactInfo() {
        cart?.contactInformation = ContactInformation(
                fullName = name.text.toString(),
                email = email.text.toString(),
                phoneNumber = phone.text.toString())

                prefs.reservationName = name.text.toString()
                prefs.reservationEmail = email.text.toString()
                prefs.reservationPhone = phone.text.toString()
    }

    /**
     * The flag is flipped right after the animation starts, so rotateExpander, passed as the
     * completion callback, sees the new state.
     */
    private fun toggleSlip() {
        Timber.d("toggleSlip")
        if (isSlipExpanded) {
            detail_section.apply {
                collapse { rotateExpander() }
            }
        } else {
            detail_section.expand { rotateExpander() }
        }
        isSlipExpanded = !isSlipExpanded
    }

    private fun rotateExpander() {
        // The arrow sits at 0 degrees when the slip is open and at 180 degrees when it is
        // collapsed.
        if (isSlipExpanded) expander.rotation = 0f
        else expander.rotation = 180f

    }
}
