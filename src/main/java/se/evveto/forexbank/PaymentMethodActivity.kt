/*
 * Lets the user pick a payment method for a currency shopping cart and shows a collapsible slip
 * that summarises the cart's cost. The cart arrives as a parcelable extra in onStart, which fills
 * the payment-method list and the slip from it. Picking a method writes its name into the cart and
 * opens the next screen, passing the updated cart along. A cart handed back through
 * onActivityResult replaces the held one, and isReturning then stops onStart from reloading the
 * original extra over it.
 */
package se.evveto.forexbank

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import se.evveto.forexbank.adapters.SelectableItemsAdapter
import se.evveto.forexbank.adapters.SlipCurrencyAdapter
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.SelectableItem
import se.evveto.forexbank.data.model.SelectableItemList
import se.evveto.forexbank.data.model.SlipItem
import se.evveto.forexbank.extensions.collapse
import se.evveto.forexbank.extensions.expand
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.NumberFormatUtil
import timber.log.Timber

class PaymentMethodActivity : BaseActivity() {

    /**
     * Shared by every method here; the slip, the payment list and the next screen all read it.
     * updateUI and the analytics calls use !! on its fields, so a null cart throws a
     * NullPointerException.
     */
    var cart: CurrencyShoppingCart? = null
    /**
     * Set once a returned cart has been accepted, so later onStart calls keep that cart instead of
     * re-reading the intent.
     */
    var isReturning = false
    var isUpdating = false
    /**
     * False at start, so the slip begins collapsed and the expander is drawn rotated 180 degrees.
     */
    var isSlipExpanded = false

    var slipAdapter: SlipCurrencyAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_method)
        val infoIcon = getDrawable(R.drawable.information)

        this.findViewById<Toolbar>(R.id.toolbar).overflowIcon = infoIcon
        this.findViewById<Toolbar>(R.id.toolbar).showOverflowMenu()

        setSupportActionBar(this.findViewById(R.id.toolbar))
        setToolBarStyle(this.findViewById(R.id.toolbar))


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        findViewById<ImageButton>(R.id.slip_expander).setOnClickListener {
            toggleSlip()
        }

        // Both sections start hidden; toggleSlip is what reveals detail_section.
        findViewById<ConstraintLayout>(R.id.detail_section).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.reservation_info_layout).visibility = View.GONE
        rotateExpander()
        // Layout managers must be attached before onStart sets the adapters.
        initializeRecycler()
    }

    override fun onStart() {
        super.onStart()

        // Skipped after a returned cart has been accepted, so the intent's original cart does not
        // overwrite it, and on any return once a cart is read, so a single method is not picked
        // again and its next screen not reopened.
        if (!isReturning && cart == null) {
            if (intent.hasExtra("shopping_cart")) {
                cart = intent.extras?.getParcelable("shopping_cart")
                Timber.d("onStart: shopping cart = $cart")
            }
            if (intent.hasExtra("is_updating")) {
                isUpdating = intent.extras?.getBoolean("is_updating") ?: false
                Timber.d("onStart: is updating = $isUpdating")
            }

            populateSelectableRecycler()
            updateUI()
        }

    }

    /**
     * Rebuilds the slip from the current cart and replaces its adapter. Each order item becomes
     * one row: the amount with no decimals plus its currency code, priced by estimatedPrice in the
     * home currency. An exchange-fee row priced at 0.0 always follows, then a shipping row only
     * when the cart has a shipping fee. For example, a cart of 500 EUR with shipping gives three
     * rows. Needs a non-null cart, orderItems and home currency, or it throws.
     */
    private fun updateUI() {
        val slipItems = arrayListOf<SlipItem>()

        cart?.orderItems!!.forEach {
            slipItems.add(
                SlipItem(
                    "%s %s".format(
                        NumberFormatUtil.formatCurrency(
                            it.amount,
                            0,
                            this
                        ), it.currencyCode
                    ), it.estimatedPrice,
                    prefs.homeCurrency!!
                )
            )
        }
        slipItems.add(
            SlipItem(getString(R.string.slip_label_exchange_fee), 0.0, prefs.homeCurrency!!)
        )
        if (cart?.shippingFee != null) {
            slipItems.add(
                SlipItem(
                    getString(R.string.slip_label_shipping_fee),
                    cart?.shippingFee?.amount!!, cart?.shippingFee?.currencyCode!!
                )
            )
        }

        slipAdapter = SlipCurrencyAdapter(slipItems = slipItems)
        findViewById<RecyclerView>(R.id.slip_recycler).adapter = slipAdapter
        slipAdapter?.notifyDataSetChanged()

        // The total comes from orderValue with two decimals and so is separate from the row sum.
        findViewById<TextView>(R.id.total_amount).text = NumberFormatUtil.formatCurrency(cart?.orderValue!!,
            2, this)
    }


    private fun initializeRecycler() {
        // A one-column vertical grid behaves as a plain list.
        val itemGrid = GridLayoutManager(this, 1)

        itemGrid.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.method_recycler).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        findViewById<RecyclerView>(R.id.method_recycler).layoutManager = itemGrid

        val slipGrid = GridLayoutManager(this, 1)
        slipGrid.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.slip_recycler).layoutManager = slipGrid
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_info, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about_reservations -> launchAboutReservations()
            R.id.action_about_gdpr -> launchAboutGDPR()
            android.R.id.home -> { finish(); true }

            // Consumed so the event goes no further, with no action taken.
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun launchAboutGDPR(): Boolean {
        val intent = Intent(this, GDPRActivity::class.java)
        // Both branches start the same activity; the three-argument form only adds a null options
        // bundle.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, -1, null)
        } else {
            startActivityForResult(intent, -1)
        }
        return true
    }

    private fun launchAboutReservations(): Boolean {
        val intent = Intent(this, AboutReservationsActivity::class.java)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, -1, null)
        } else {
            startActivityForResult(intent, -1)
        }
        return true

    }

    /**
     * Fills the method list from the cart. When exactly one method exists, it is selected at once,
     * which also launches the next screen. The adapter is still attached afterwards, so the list
     * is there if the user comes back; onStart doesn't fill it again then.
     */
    private fun populateSelectableRecycler() {
        val selectableItems = makeSelectableItemList()
        Timber.d("populateSelectableRecycler: selectableItems size = ${selectableItems.size()}")
        if (selectableItems.size() == 1) {
            onPaymentMethodSelected(selectableItems.itemAt(0)!!)
        }
        val adapter = SelectableItemsAdapter(selectableItems) {
            onPaymentMethodSelected(it)
        }
        findViewById<RecyclerView>(R.id.method_recycler).adapter = adapter
        adapter.notifyDataSetChanged()
        Timber.d("Adapter set on method_recycler")

    }

    /**
     * Logs the choice, then routes on the item id. paymentStore goes to the reservation summary.
     * paymentCard goes to BankID when delivery is deliveryStore, or to the order summary when it
     * is deliveryPostal. Any other delivery method only stores the payment method, and any other
     * item id only logs. Both summaries get the cart with is_updating set to true; BankID gets this
     * screen's own flag, so that it goes on forward. When updating, the choice goes back to the
     * caller with the cart instead.
     */
    private fun onPaymentMethodSelected(selectedItem: SelectableItem) {
        Timber.d("onPaymentMethodSelected: $selectedItem")
        Analytics.logPaymentMethodSelected(selectedItem.id, cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
        if (isUpdating) {
            setPaymentMethodToCart(selectedItem.name!!)
            setResult(Activity.RESULT_OK, Intent().putExtra("shopping_cart", cart))
            finish()
            return
        }
        when (selectedItem.id) {
            "paymentStore" -> {
                // The cart stores the item's display name, not its id.
                setPaymentMethodToCart(selectedItem.name!!)
                Analytics.logGotoSummary(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
                val intent = Intent(this, ReservationSummaryActivity::class.java).apply {
                    putExtra("shopping_cart", cart)
                    putExtra("is_updating", true)
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    startActivityForResult(intent, -1, null)
                } else {
                    startActivityForResult(intent, -1)
                }
            }
            "paymentCard" -> {
                setPaymentMethodToCart(selectedItem.name!!)
                when (cart?.deliveryMethod?.deliveryMethodId) {
                    "deliveryStore" -> {
                        // Request code 2, so the identified cart that BankID hands back is taken.
                        val intent = Intent(this, BankIDActivity::class.java).apply {
                            putExtra("shopping_cart", cart)
                            putExtra("is_updating", isUpdating)
                        }
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            startActivityForResult(intent, 2, null)
                        } else {
                            startActivityForResult(intent, 2)
                        }
                    }
                    "deliveryPostal" -> {
                        Analytics.logGotoSummary(cart?.homeCurrencyCode!!, cart?.totalWithShipping!!)
                        val intent = Intent(this, OrderSummaryActivity::class.java).apply {
                            putExtra("shopping_cart", cart)
                            putExtra("is_updating", true)
                        }
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            startActivityForResult(intent, -1, null)
                        } else {
                            startActivityForResult(intent, -1)
                        }
                    }
                }

            }
        }
    }

    /**
     * Changes the held cart in place; the change reaches other screens only through the extras
     * passed when they are launched.
     */
    private fun setPaymentMethodToCart(paymentMethod: String) {
        Timber.d("setPaymentMethodToCart: $paymentMethod")
        cart?.paymentMethod = paymentMethod
        Timber.d("setPaymentMethodToCart: after setting to cart: $cart")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results for request code 2 are handled; all others are ignored after the super
        // call.
        val permittedRequestCodes = listOf(2)
        super.onActivityResult(requestCode, resultCode, data)
        if (permittedRequestCodes.contains(requestCode)) {
            if (resultCode == Activity.RESULT_OK) {
                // If the result has no cart extra, cart becomes null here and updateUI will then
                // throw.
                cart = data?.getParcelableExtra("shopping_cart")
                Timber.d("Got returned cart: $cart")
                isReturning = true
                updateUI()
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel keeps the current cart and only redraws the slip.
                updateUI()
            }
        }
    }

    /**
     * Builds one selectable item per key of paymentMethodsAvailable: the key becomes the id and
     * picks the icon, and name, text and subText come from the map value. A null map gives an
     * empty list. An entry whose text is null throws.
     */
    private fun makeSelectableItemList(): SelectableItemList {
        val selectableItems = SelectableItemList()
        if (cart?.paymentMethodsAvailable != null) {
            for (paymentOptionKey in cart?.paymentMethodsAvailable!!.keys) {
                val item = cart?.paymentMethodsAvailable!![paymentOptionKey]

                val selectableItem = SelectableItem(paymentOptionKey, item?.name, getPaymentMethodIconId(paymentOptionKey), item?.text!!,
                     item?.subText, null, false)
                selectableItem.isEnabled = shouldEnableItem(paymentOptionKey)
                Timber.d("makeSelectableItemList: Adding $selectableItem")
                selectableItems.add(selectableItem)
            }
        }
        return selectableItems
    }

    /**
     * Disables only the method whose key equals "paymentCard", and only when orderValue is above
     * the stored maximum. For example, an order of 12000 with a maximum of 10000 disables
     * "paymentCard", while "paymentStore" stays enabled. Needs a stored maximum and a non-null cart.
     */
    private fun shouldEnableItem(paymentMethodType: String): Boolean {
        val maxOrderValue = prefs.maxOrderValue!!
        return if (cart?.orderValue!! > maxOrderValue && paymentMethodType == "paymentCard") {
            false
        } else {
            true
        }
    }

    /**
     * Unknown method ids fall back to a placeholder icon instead of failing.
     */
    fun getPaymentMethodIconId(method: String): Int {
        Timber.d("getPaymentMethodIconId: lookup from $method")
        return when (method) {
            "paymentStore" -> R.drawable.payment_store
            "paymentCard" -> R.drawable.payment_card

            // ADD MORE PAYMENT OPTIONS HERE
            else -> R.drawable.navigation_empty_icon
        }
    }

    /**
     * The callback passed to expand or collapse calls rotateExpander, which reads isSlipExpanded.
     * The flag is flipped right after the animation is started.
     */
    private fun toggleSlip() {
        Timber.d("toggleSlip")
        if (isSlipExpanded) {
            findViewById<ConstraintLayout>(R.id.detail_section).collapse {
                rotateExpander()
            }
        }
        else {
            findViewById<ConstraintLayout>(R.id.detail_section).expand {
                rotateExpander()
            }
        }
        isSlipExpanded = !isSlipExpanded
    }

    /**
     * Points the arrow at 0 degrees when the slip is expanded and at 180 degrees when it is
     * collapsed.
     */
    private fun rotateExpander() {
        if (isSlipExpanded) {
            findViewById<ImageButton>(R.id.slip_expander).rotation = 0.0f
        }
        else {
            findViewById<ImageButton>(R.id.slip_expander).rotation = 180.0f
        }
    }
}
