/*
 * Shows a currency reservation cart as two lists: the ordered currencies and a "slip" summary of
 * prices, fees and total. The cart travels between screens as the Parcelable extra
 * "shopping_cart": it is read once in onStart, sent to AddProductActivity or
 * DeliveryMethodActivity, and replaced when a result comes back in onActivityResult. Every cart
 * change goes through updateUI, which rebuilds both adapters from the cart rather than patching
 * them. Swiping an item left removes it and offers an undo snackbar, and the continue button is
 * dimmed and disabled whenever the cart has no items.
 */
package se.evveto.forexbank

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_currency_reservation.*

import se.evveto.forexbank.adapters.CartCurrencyAdapter
import se.evveto.forexbank.adapters.SlipCurrencyAdapter
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.OrderItem
import se.evveto.forexbank.data.model.SlipItem
import se.evveto.forexbank.extensions.collapse
import se.evveto.forexbank.extensions.expand
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.CartCurrencyTouchHelper
import se.evveto.forexbank.util.NumberFormatUtil

import timber.log.Timber

/**
 * Registers itself as the swipe listener for the order item list, so onSwiped is called when a row
 * is swiped away.
 */
class CurrencyReservationActivity : BaseActivity(), CartCurrencyTouchHelper.RecyclerItemTouchHelperListener {

    /**
     * Both adapters are replaced by updateUI on every cart change, so references held elsewhere go
     * stale.
     */
    var cartCurrencyAdapter: CartCurrencyAdapter? = null
    var slipAdapter: SlipCurrencyAdapter? = null

    /**
     * Set from the launching intent in onStart and replaced by results in onActivityResult;
     * updateUI dereferences it with !!, so it must be non-null before that runs.
     */
    var cart: CurrencyShoppingCart? = null
    /**
     * Re-read from the "is_updating" extra on every onStart and used by the continue button to
     * choose between returning the cart and moving on to delivery.
     */
    var isUpdating = false // are we adding to, or updating order?

    /**
     * Starts true and is flipped only by toggleSlip; rotateExpander reads it to orient the
     * expander arrow.
     */
    var isSlipExpanded = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_currency_reservation)

        // Use the information icon as overflow icon
        val overflowIcon = getDrawable(R.drawable.information)
        // The toolbar must exist before setSupportActionBar below, which makes it the action bar
        // that the menu and up button act on.
        toolbar.setOverflowIcon(overflowIcon)

        // Show overflow menu
        toolbar.showOverflowMenu()

        setSupportActionBar(toolbar)

        setToolBarStyle(toolbar)

        // Uses request code 1, so onActivityResult replaces the cart and collapses the slip when
        // an item is added.
        fab.setOnClickListener { _ ->
            val intent = Intent(this, AddProductActivity::class.java)
            intent.putExtra("shopping_cart", cart)
            // The three-argument overload taking an options Bundle exists only from API 16, hence
            // the version check here and in the other launchers.
            if (android.os.Build.VERSION.SDK_INT >= 16)
                startActivityForResult(intent, Constants.ADD_PRODUCT_REQUEST_CODE, null)
            else
                startActivityForResult(intent, Constants.ADD_PRODUCT_REQUEST_CODE)

        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        initializeRecyclers()

        slip_expander.setOnClickListener {
            Timber.d("Expander clicked")
            toggleSlip()
        }
        Timber.d("slip_expander.setOnClickListener executed")

        // When editing an existing order, the edited cart goes back to the caller with RESULT_OK.
        // Otherwise the flow continues to delivery selection.
        continue_button.setOnClickListener {
            if (isUpdating) {
                // we are updating an order that is already in shopping cart
                val returnIntent = Intent()
                returnIntent.putExtra("shopping_cart", cart)
                Timber.d("returnOk, returning cart: $cart")
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            }  else {
                gotoNextActivity()
            }
        }
    }


    /**
     * Request codes 1, 2 and 5 are handled alike: on OK the returned cart replaces the current
     * one, and on cancel the UI is rebuilt from the cart already held. Only request 1 also
     * collapses an expanded slip. This screen starts only 1 and 5 for a result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.ADD_PRODUCT_REQUEST_CODE) {
            when {
                resultCode == Activity.RESULT_OK -> {
                    cart = data?.getParcelableExtra("shopping_cart")
                    Timber.d("Got returned cart: $cart")
                    if (isSlipExpanded)
                        toggleSlip()
                    updateUI()
                }
                resultCode == Activity.RESULT_CANCELED -> {
                    updateUI() }
            }
        } else if (requestCode == Constants.PICK_STORE_REQUEST_CODE) {
            when {
                resultCode == Activity.RESULT_OK -> {
                    cart = data?.getParcelableExtra("shopping_cart")
                    Timber.d("Got returned cart: $cart")
                    updateUI()
                }
                resultCode == Activity.RESULT_CANCELED -> {
                    updateUI() }
            }
        } else if (requestCode == Constants.PICK_DELIVERY_METHOD_REQUEST_CODE) {
            when {
                resultCode == Activity.RESULT_OK -> {
                    cart = data?.getParcelableExtra("shopping_cart")
                    Timber.d("Got returned cart: $cart")
                    updateUI()
                }
                resultCode == Activity.RESULT_CANCELED -> {
                    updateUI() }
            }
        }

        // An empty item list disables continue, while a null cart or null list leaves it enabled.
        // For example, a cart returned with 0 items dims the button to 0.2 alpha, and one with 2
        // items restores it.
        if (cart != null && cart?.orderItems != null) {
            if (cart?.orderItems!!.size == 0) {
                disableContinue()
            } else {
                enableContinue()
            }
        } else {
            enableContinue()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_info, menu)
        return true
    }

    /**
     * action_settings is consumed without any action; the two info entries return true from their
     * launchers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                true
            }
            android.R.id.home -> {
                // Back and up share one path, so both hand the cart to cancelReservation.
                onBackPressed() //BackPressed handles canceling the reservation
                true
            }
            R.id.action_about_reservations -> launchAboutReservations()
            R.id.action_about_gdpr -> launchAboutGDPR()
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * A negative request code makes startActivityForResult behave like startActivity, so no result
     * reaches onActivityResult.
     */
    private fun launchAboutGDPR(): Boolean {
        val intent = Intent(
            this,
            GDPRActivity::class.java
        )
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            startActivityForResult(intent, -1, null)
        } else {
            startActivityForResult(intent, -1)
        }
        return true
    }

    private fun launchAboutReservations(): Boolean {
        val intent = Intent(
            this,
            AboutReservationsActivity::class.java
        )
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            startActivityForResult(intent, -1, null)
        } else {
            startActivityForResult(intent, -1)
        }
        return true
    }

    private fun enableContinue() {
        continue_button.setAlpha(1.00f)
        continue_button.setEnabled(true)
    }

    /**
     * The dimmed alpha is paired with disabling, so a faded button never responds to taps.
     */
    private fun disableContinue() {
        continue_button.alpha = 0.20f
        continue_button.isEnabled = false
    }

    /**
     * The null check keeps a cart already received through onActivityResult from being overwritten
     * by the original intent extra when the activity restarts.
     */
    override fun onStart() {
        super.onStart()

        if (cart == null && intent.hasExtra("shopping_cart")) {
            cart = intent.extras?.getParcelable<CurrencyShoppingCart>("shopping_cart")
            Timber.d("onStart: shopping cart = $cart")
            updateUI()
        }
        if (intent.hasExtra("is_updating")) {
            isUpdating = intent.extras?.getBoolean("is_updating") ?: false
            Timber.d("onStart: is updating = $isUpdating")
        }
    }

    /**
     * Recreates both adapters from the current cart. Both cart and its orderItems must be
     * non-null, and prefs.homeCurrency must be set.
     */
    private fun updateUI() {
        cartCurrencyAdapter = CartCurrencyAdapter (cart?.orderItems!!) {
            cartCurrencyClicked(it)
        }
        orderitem_recycler.adapter = cartCurrencyAdapter
        cartCurrencyAdapter?.notifyDataSetChanged()

        // Each order item becomes one slip row: its amount with no decimals followed by its
        // currency code, priced at the estimated price in the home currency.
        val slipList = ArrayList<SlipItem>()
        cart?.orderItems?.forEach { it ->
            val currencyWithAmount = String.format("%s %s",
                NumberFormatUtil.formatCurrency(it.amount, 0, this),
                it.currencyCode)
            slipList.add(SlipItem(
                currencyWithAmount,
                it.estimatedPrice,
                prefs.homeCurrency!!))
        }
        // The exchange fee row is always appended with a fixed amount of 0.0.
        slipList.add(SlipItem(
            getString(R.string.slip_label_exchange_fee),
            0.0,
            prefs.homeCurrency!!))

        // The shipping fee row appears only when the cart has one, and it uses the fee's own
        // currency rather than the home currency.
        if (cart?.shippingFee != null) {
            slipList.add(SlipItem(
                getString(R.string.slip_label_shipping_fee),
                cart?.shippingFee?.amount!!,
                cart?.shippingFee?.currencyCode!!))
        }

        slipAdapter = SlipCurrencyAdapter (slipList)
        slip_recycler.adapter = slipAdapter
        slipAdapter?.notifyDataSetChanged()

        // The total is formatted with 2 decimals, unlike the 0 used for item amounts.
        total_amount.text = NumberFormatUtil.formatCurrency(cart?.orderValue!!, 2, this)
        total_currency_code.text = prefs.homeCurrency
    }

    /**
     * Opens AddProductActivity in amount-change mode, pre-filled with the tapped item's currency,
     * country and price. Request code 1 sends the result through the same path as adding a new
     * item.
     */
    private fun cartCurrencyClicked (orderItem: OrderItem) {
        Timber.d("cartCurrencyClicked: Order item = $orderItem")
        val intent = Intent(
            this,
            AddProductActivity::class.java
        )
        intent.putExtra("shopping_cart", cart)
        intent.putExtra("is_amount_change", true)
        intent.putExtra("currency_to_change", orderItem.currencyCode)
        intent.putExtra("country_to_change", orderItem.countryCode)
        intent.putExtra("price_to_change", orderItem.estimatedPrice)
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            startActivityForResult(intent, Constants.ADD_PRODUCT_REQUEST_CODE, null)
        } else {
            startActivityForResult(intent, Constants.ADD_PRODUCT_REQUEST_CODE)
        }
    }

    /**
     * A one-column GridLayoutManager lays the rows out as a plain vertical list.
     */
    private fun initializeRecyclers() {
        val mLayoutManager = GridLayoutManager(this, 1)
        mLayoutManager.orientation = RecyclerView.VERTICAL

        orderitem_recycler.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )

        orderitem_recycler.layoutManager = mLayoutManager
        orderitem_recycler.itemAnimator = DefaultItemAnimator()

        // 0 disables drag moves and only left swipes are allowed, and each swipe is reported to
        // onSwiped on this activity.
        val itemTouchHelperCallback = CartCurrencyTouchHelper(
            0,
            ItemTouchHelper.LEFT, this)
        ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(
            orderitem_recycler)

        // Set up slip recycler
        val slipLayoutManager = GridLayoutManager(this, 1)
        slipLayoutManager.orientation = RecyclerView.VERTICAL
        slip_recycler.layoutManager = slipLayoutManager
    }

    /**
     * super is never called, so leaving this screen depends on cancelReservation.
     */
    override fun onBackPressed() {
        cancelReservation(cart)
    }

    /**
     * The name, item and index are captured before removal so that the snackbar can show the name
     * and undo can put the item back at its original position.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        if (viewHolder is CartCurrencyAdapter.ViewHolder) {
            // get the removed item name to display it in snack bar
            val name = cart?.orderItems?.get(viewHolder.adapterPosition)?.currencyName

            // backup of removed item for undo purpose
            val deletedItem = cart?.orderItems?.get(viewHolder.adapterPosition)
            val deletedIndex = viewHolder.adapterPosition

            // remove the item from recycler view
            cartCurrencyAdapter?.removeItem(viewHolder.adapterPosition)
            Analytics.logCurrencyRemovedFromShoppingCart(prefs.homeCurrency!!,
                deletedItem!!.estimatedPrice, deletedItem.currencyCode, deletedItem.amount)
            // updateUI swaps in a new adapter, so the undo action below restores the item through
            // whichever adapter is current at the time.
            updateUI()

            if (cart?.orderItems?.size == 0) {
                disableContinue()
            } else {
                enableContinue()
            }

            // showing snack bar with Undo option
            val snackbar = Snackbar
                .make(findViewById<CoordinatorLayout>(R.id.coordinator),
                    String.format(getString(R.string.snackbar_swipe_removed_currency), name),
                    Snackbar.LENGTH_LONG)
            snackbar.setAction(getString(R.string.snackbar_swipe_removed_currency_undo)) {
                // undo is selected, restore the deleted item
                cartCurrencyAdapter?.restoreItem(deletedItem, deletedIndex)
                Analytics.logCurrencyAddedToShoppingCart(prefs.homeCurrency!!,
                deletedItem.estimatedPrice, deletedItem.currencyCode, deletedItem.amount)
                updateUI()
                if (cart?.orderItems?.size == 0) {
                    disableContinue()
                } else {
                    enableContinue()
                }
            }
            snackbar.setActionTextColor(Color.YELLOW)
            snackbar.show()
        }

    }

    /**
     * Collapsing hides both sections. Expanding always shows the details, but shows the
     * reservation info only when the cart has fewer than 2 items: with 1 item both sections
     * expand, with 3 only the details do.
     */
    private fun toggleSlip() {
        if (isSlipExpanded) {
            // collapse
            reservation_info_layout.collapse {  }
            detail_section.collapse { rotateExpander() }
        } else {
            // expand
            if (cart?.orderItems?.size!! < 2) {
                reservation_info_layout.expand { }
            }
            detail_section.expand { rotateExpander() }
        }

        isSlipExpanded = !isSlipExpanded
    }

    /**
     * Sets the arrow to 0 degrees while expanded and 180 while collapsed. toggleSlip calls it from
     * its detail_section animation callbacks.
     */
    private fun rotateExpander() {
        if (isSlipExpanded) {
            slip_expander.rotation = 0F
        } else {
            slip_expander.rotation = 180F
        }
    }

    /**
     * Passes the cart on to delivery method selection under request code 5.
     */
    private fun gotoNextActivity() {
        val intent = Intent(
            this,
            DeliveryMethodActivity::class.java
        )
        intent.putExtra("shopping_cart", cart)
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            startActivityForResult(intent, Constants.PICK_DELIVERY_METHOD_REQUEST_CODE, null)
        } else {
            startActivityForResult(intent, Constants.PICK_DELIVERY_METHOD_REQUEST_CODE)
        }
    }
}
