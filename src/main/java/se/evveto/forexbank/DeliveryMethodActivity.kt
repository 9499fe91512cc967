/*
 * Shows the delivery-method step of a currency order checkout. It reads the cart and any already
 * built delivery/payment options from the launching intent. It then fetches the market's checkout
 * flow from CurrencyRepository and turns it into a selectable list of delivery methods plus a
 * collapsible cost slip. Picking a method writes the method, its shipping fee and its allowed
 * payment methods into the cart, then opens a store picker (request 2) or a BankID screen (request
 * 6). Their OK results hand back an updated cart, set isReturning so onStart neither reloads
 * extras nor refetches, and redraw the slip and continue button through updateUI.
 */
package se.evveto.forexbank

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_delivery_method.*

import se.evveto.forexbank.adapters.SelectableItemsAdapter
import se.evveto.forexbank.adapters.SlipCurrencyAdapter
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.DeliveryMethod
import se.evveto.forexbank.data.model.DeliveryPaymentOptions
import se.evveto.forexbank.data.model.NamedOption
import se.evveto.forexbank.data.model.Price
import se.evveto.forexbank.data.model.SelectableItem
import se.evveto.forexbank.data.model.SelectableItemList
import se.evveto.forexbank.data.model.SlipItem
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.remote.CheckoutFlow
import se.evveto.forexbank.extensions.collapse
import se.evveto.forexbank.extensions.expand
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.NumberFormatUtil

import timber.log.Timber

class DeliveryMethodActivity : BaseActivity() {

    /**
     * Maps each delivery state key from the checkout flow to a NamedOption, whose childOptions map
     * payment state keys to payment options. It is filled once by makeDeliveryPaymentOptions,
     * unless an already filled instance arrives through the intent.
     */
    var deliveryPaymentOptions: DeliveryPaymentOptions =
        DeliveryPaymentOptions()
    /**
     * The order being built. It is replaced wholesale by the copy a child screen returns, and many
     * methods read it with !!, so they need it set.
     */
    var cart: CurrencyShoppingCart? = null

    /**
     * Set after a child screen returns RESULT_OK. onStart then keeps the returned cart instead of
     * re-reading the intent extras, and skips another network fetch.
     */
    var isReturning = false
    var isUpdating = false

    /**
     * Rebuilt with fresh items on every updateUI call.
     */
    var slipAdapter: SlipCurrencyAdapter? = null
    /**
     * Drives both toggleSlip and the expander arrow angle. It starts false to match detail_section
     * being hidden in onCreate.
     */
    var isSlipExpanded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_method)

        // The information icon stands in for the overflow icon, so the info menu opens from it.
        val drawable = getDrawable(R.drawable.information)
        toolbar.overflowIcon = drawable
        toolbar.showOverflowMenu()

        setSupportActionBar(toolbar)
        toolbar.apply {
            setToolBarStyle(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)

        }

        slip_expander.setOnClickListener {
            toggleSlip()
        }

        // The slip details start hidden to match isSlipExpanded being false, and rotateExpander
        // then turns the arrow to 180 degrees.
        detail_section.visibility = View.GONE
        reservation_info_layout.visibility = View.GONE

        rotateExpander()

        // Forwards the current cart and options. When updating, the payment screen returns its
        // choice under request code 7, which onActivityResult hands back to the caller.
        continue_button.setOnClickListener {

            val paymentMethodIntent = Intent(this, PaymentMethodActivity::class.java).apply {
                putExtra("shopping_cart", cart)
                putExtra("delivery_payment_options", deliveryPaymentOptions)
                this.putExtra("is_updating", isUpdating)
            }
            startActivityForResult(paymentMethodIntent, Constants.PICK_PAYMENT_METHOD_REQUEST_CODE)
        }

        initializeRecycler()

    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, including after a child screen closes. The guard reads the intent
        // and fetches only while no cart is read, so a returned cart is not overwritten and a
        // child closed without a result (Back) does not fetch and auto-pick the method again.
        if (!isReturning && cart == null) {
            if (intent.hasExtra("delivery_payment_options")) {
                // The !! throws if the key exists but holds no DeliveryPaymentOptions.
                deliveryPaymentOptions =
                    intent.extras?.getParcelable<DeliveryPaymentOptions>("delivery_payment_options")!!
                Timber.d("onStart: deliveryPaymentOptions = $deliveryPaymentOptions")
            }

            if (intent.hasExtra("shopping_cart")) {
                cart = intent.extras?.getParcelable<CurrencyShoppingCart>("shopping_cart")
                Timber.d("onStart: shopping cart = $cart")
            }

            if (intent.hasExtra("is_updating")) {
                isUpdating = intent.extras?.getBoolean("is_updating") ?: false
                Timber.d("onStart: is updating = $isUpdating")
            }

            fetchDeliveryMethods()
        }
    }

    /**
     * Rebuilds the cost slip from the cart. It adds one row per order item, titled with the amount
     * at zero decimals plus its currency code and priced at its estimated price in the home
     * currency. A fixed exchange fee row of 0.0 follows, then a shipping row only when the cart
     * has a shipping fee. It then shows orderValue with two decimals and sets the continue button
     * from the delivery method's completion flag.
     */
    private fun updateUI() {

        // Build data for adapter
        val items: MutableList<SlipItem> = ArrayList()

        // Items for currencies sold
        cart?.orderItems!!.forEach { orderItem ->
            val itemTitle = String.format(
                "%s %s",
                NumberFormatUtil.formatCurrency(orderItem.amount, 0, this),
                orderItem.currencyCode
            )
            val price = orderItem.estimatedPrice
            items.add(
                SlipItem(
                    itemTitle,
                    price,
                    prefs.homeCurrency!!
                )
            )
        }

        // Exchange slip item
        val exchangeTitle = getString(R.string.slip_label_exchange_fee)
        val exchangePrice = 0.0
        items.add(
            SlipItem(
                exchangeTitle,
                exchangePrice,
                prefs.homeCurrency!!
            )
        )

        // Shipping item
        if (cart?.shippingFee != null) {
            // Unlike the other rows, this one carries the fee's own currency code rather than the
            // home currency.
            val shippingTitle = getString(R.string.slip_label_shipping_fee)
            val shippingPrice = cart?.shippingFee?.amount!!
            val shippingCurrency = cart?.shippingFee?.currencyCode!!
            items.add(
                SlipItem(
                    shippingTitle,
                    shippingPrice,
                    shippingCurrency
                )
            )
        }

        slipAdapter =
            SlipCurrencyAdapter(
                items
            )

        slip_recycler.adapter = slipAdapter
        slipAdapter?.notifyDataSetChanged()

        total_amount.text = NumberFormatUtil.formatCurrency(
            cart?.orderValue!!,
            2,
            this
        )

        // onDeliveryMethodSelected stores isCompleted = false, so right after a pick the button
        // stays disabled until a returned cart marks the method completed.
        if (cart?.deliveryMethod?.isCompleted != null) {
            setContinueButtonStatus(cart?.deliveryMethod?.isCompleted!!)
        } else {
            // No method selected
            setContinueButtonStatus(false)
        }

    }

    /**
     * The disabled state is also shown by dimming the button to 20% opacity.
     */
    private fun setContinueButtonStatus(isEnabled: Boolean) {
        continue_button.isEnabled = isEnabled
        continue_button.alpha = if (isEnabled) 1f else 0.2f
    }

    /**
     * A span count of 1 makes both grids single-column vertical lists; only the method list gets
     * dividers.
     */
    private fun initializeRecycler() {

        // Delivery method recycler
        val gridLayoutManager = GridLayoutManager(
            this, 1
        )
        gridLayoutManager.orientation = GridLayoutManager.VERTICAL
        method_recycler.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        method_recycler.layoutManager = gridLayoutManager

        // Slip recycler
        val slipManager = GridLayoutManager(
            this, 1
        )
        slipManager.orientation = GridLayoutManager.VERTICAL
        slip_recycler.layoutManager = slipManager

    }

    // Menu creation and selection
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_info, menu)
        return true
    }

    /**
     * action_settings is consumed without doing anything. Home/up finishes without setting a
     * result, so the caller receives RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val handled: Boolean
        when (item.itemId) {
            R.id.action_settings -> {
                handled = true
            }
            R.id.action_about_gdpr -> {
                handled = launchAboutGDPR()
            }
            R.id.action_about_reservations -> {
                handled = launchAboutReservations()
            }
            android.R.id.home -> {
                finish()
                handled = true
            }
            else -> handled =
                super.onOptionsItemSelected(item)
        }

        return handled

    }

    /**
     * A negative request code means no result comes back to onActivityResult, so this behaves like
     * a plain activity start.
     */
    private fun launchAboutGDPR(): Boolean {
        val about = Intent(this, GDPRActivity::class.java).apply {

        }

        startActivityForResult(about, -1)
        return true
    }
    /**
     * Same as the GDPR screen: the negative request code means no result is delivered.
     */
    private fun launchAboutReservations(): Boolean {
        val about = Intent(this, AboutReservationsActivity::class.java).apply {

        }

        startActivityForResult(about, -1)
        return true
    }


    // Network

    private fun fetchDeliveryMethods() {

        // The flow is fetched on the IO scheduler and delivered on the main thread, because both
        // callbacks touch views. Either outcome ends in updateUI, so the slip and total are drawn
        // even when an error leaves the method list without an adapter.
        showProgressSnackbar("Fetching delivery methods...")

        // prefs.market must be set, or the !! throws before any request is made.
        CurrencyRepository.fetchCheckoutFlow(prefs.market!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { checkoutFlow ->
                    Timber.d("Got checkoutFlow: $checkoutFlow")
                    populateSelectableRecycler(checkoutFlow)
                    hideProgressSnackbar()
                    updateUI()
                },
                { throwable ->
                    Timber.e(throwable, "Error fetching delivery checkout flow")
                    hideProgressSnackbar()
                    showErrorSnackbar("Could not fetch delivery methods")
                    updateUI()
                }
            ).addTo(compositeDisposable)

    }

    /**
     * With exactly one method, that method is selected before the adapter is attached. This
     * immediately writes it into the cart and opens its follow-up screen without any user input.
     */
    private fun populateSelectableRecycler(checkoutFlow: CheckoutFlow) {
        val items = makeSelectableItemList(checkoutFlow)
        Timber.d("populateSelectableRecycler: selectableItems size = ${items.size()}")
        if (items.size() == 1) {
            // Trigger selection for the item if it is the only method to select
            onDeliveryMethodSelected(items.itemAt(0)!!)
        }
        val adapter = SelectableItemsAdapter(
            items,
            { selectedItem: SelectableItem -> onDeliveryMethodSelected(selectedItem) }
        )
        method_recycler.adapter = adapter
        adapter.notifyDataSetChanged()
        Timber.d("Adapter set on method_recycler")
    }

    /**
     * Order matters here. The payment methods, delivery method and shipping fee are written to the
     * cart before it is parcelled into the child intent, so the child sees the new choice. Payment
     * options are looked up by the item's id, and an id with no entry passes null to the cart.
     */
    private fun onDeliveryMethodSelected(item: SelectableItem) {
        Timber.d("onDeliveryMethodSelected: item = $item")

        Analytics.logDeliveryMethodSelected(
            item.id,
            cart?.homeCurrencyCode!!,
            cart?.totalWithShipping!!
        )

        // Add the available payment methods based on the selected delivery method
        Timber.d("onDeliveryMethodSelected: availale payment options are: ${deliveryPaymentOptions.deliveryPaymentMethods[item.id]?.childOptions}")
        cart?.paymentMethodsAvailable = deliveryPaymentOptions.deliveryPaymentMethods[item.id]?.childOptions

        // Add the relevant delivery method to the cart
        cart?.deliveryMethod = (
            DeliveryMethod(
                deliveryMethodId = item.id,
                deliveryMethodName = item.name,
                isCompleted = false
            )
        )
        // Save the shipping fee in the cart
        cart?.shippingFee = item.price

        Timber.d("onDeliveryMethodSelected: cart = $cart")

        // Only these two ids open a follow-up screen, using the request codes onActivityResult
        // accepts; any other id only updates the cart.
        when (item.id) {
            "deliveryStore" -> {
                val storePickerIntent = Intent(this, StorePickerActivity::class.java).apply {
                    this.putExtra("shopping_cart", cart)
                    this.putExtra("delivery_payment_options", deliveryPaymentOptions)
                    this.putExtra("is_updating", isUpdating)
                }
                startActivityForResult(storePickerIntent, Constants.PICK_STORE_REQUEST_CODE)
            }
            "deliveryPostal" -> {
                val bankIDIntent = Intent(this, BankIDActivity::class.java).apply {
                    this.putExtra("shopping_cart", cart)
                    this.putExtra("delivery_payment_options", deliveryPaymentOptions)
                    this.putExtra("is_updating", isUpdating)
                }
                startActivityForResult(bankIDIntent, Constants.BANKID_REQUEST_CODE)

            }
        }
    }

    /**
     * Handles store-picker (2), BankID (6) and payment (7) results. On RESULT_OK, the returned cart
     * replaces the local one (null if the extra is absent), isReturning is set, and the chosen
     * row's subtitle is filled in; when updating, the cart then goes back to the caller. On
     * RESULT_CANCELED, the local cart, still holding the
     * unconfirmed pick, is redrawn. Both paths end in updateUI, which recomputes the continue
     * button from deliveryMethod.isCompleted after any enabling done by the subtitle helpers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val supportedRequestCodes = listOf<Int>(
            Constants.PICK_STORE_REQUEST_CODE,
            Constants.BANKID_REQUEST_CODE,
            Constants.PICK_PAYMENT_METHOD_REQUEST_CODE
        )
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode in supportedRequestCodes) {
            if (resultCode == Activity.RESULT_OK) {
                cart = data?.getParcelableExtra("shopping_cart")
                Timber.d("Got returned cart: $cart")
                isReturning = true
                when (requestCode) {
                    Constants.PICK_STORE_REQUEST_CODE -> setStoreAddress()
                    Constants.BANKID_REQUEST_CODE ->
                        setCustomerName()
                }
                updateUI()
                if (isUpdating) {
                    setResult(Activity.RESULT_OK, Intent().putExtra("shopping_cart", cart))
                    finish()
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                updateUI()
            }
        }
    }

    // Set store address on delivery method
    private fun setStoreAddress() {
        // Only a non-blank store description changes the row. The cast requires that
        // populateSelectableRecycler has already attached a SelectableItemsAdapter.
        if (!cart?.deliveryMethod?.storeDescription.isNullOrBlank()) {
            val adapter = (method_recycler.adapter as SelectableItemsAdapter)
            val selectedItem =
                adapter.selectableItemList.selectedItem
            selectedItem?.subtitle = cart?.deliveryMethod?.storeDescription
            adapter.notifyDataSetChanged()
            setContinueButtonStatus(true)
        }
    }

    // Set name on delivery method
    private fun setCustomerName() {
        // The localized label is used as a format string, with the contact's full name inserted; a
        // blank name leaves the row untouched.
        if (!cart?.contactInformation?.fullName.isNullOrBlank()) {
            val adapter = (method_recycler.adapter as SelectableItemsAdapter)
            val selectedItem =
                adapter.selectableItemList.selectedItem
            selectedItem?.subtitle = (
                String.format(
                    getString(R.string.label_bankid_identification_done),
                    cart?.contactInformation?.fullName
                )
            )
            adapter.notifyDataSetChanged()
            setContinueButtonStatus(true)
        }
    }

    // Parse network
    private fun makeDeliveryPaymentOptions(checkoutFlow: CheckoutFlow) {

        // Find delivery options from cart flow
        checkoutFlow.states["cart"]?.childStates?.forEach { childState ->
            val checkoutState = checkoutFlow.states[childState] as CheckoutFlow.CheckoutState

            // Each child of the "cart" state names a delivery state. Its metaInformation holds
            // priceLevels (level "0" supplies amount and currencyCode), a title map keyed by
            // language, and a deliveryMethod key. A missing entry or a different type makes these
            // casts throw. The option is stored under the state key, while its name is the
            // deliveryMethod value.
            val locale = prefs.language

            val priceLevels = checkoutState.metaInformation["priceLevels"] as Map<String, Any>
            val priceLevel0 = priceLevels["0"] as Map<String, Any>
            val estimatedPrice = priceLevel0["amount"].toString().toDouble()
            val priceForCurrency = Price(
                estimatedPrice,
                priceLevel0["currencyCode"].toString()
            )
            Timber.d("makeDeliveryPaymentOptions: Price extracted: $priceForCurrency")

            val deliveryTitle = checkoutState.metaInformation["title"] as Map<String, String>
            val name = deliveryTitle[locale]
            Timber.d("makeDeliveryPaymentOptions: title = $name")

            val methodKey = checkoutState.metaInformation["deliveryMethod"] as String
            Timber.d("makeDeliveryPaymentOptions: method = $childState")
            // Whole amounts get no decimals and others get two: 49.0 uses precision 0, 49.5 uses
            // precision 2.
            val precision = if (estimatedPrice.toInt().toDouble() == estimatedPrice) 0 else 2
            val fee = NumberFormatUtil.formatCurrency(
                estimatedPrice,
                precision,
                this,
                true
            ) + " ${prefs.homeCurrency}" // TODO: How to get the home currency used currency?

            // If the title has no entry for the current language, the text is left empty rather
            // than failing.
            val opt = NamedOption(
                name = methodKey,
                text = name ?: "",
                price = priceForCurrency,
                subText = fee

            )
            // Payment options for this delivery method
            checkoutState.childStates.forEach { paymentMethodChild ->
                val childCheckoutState =
                    checkoutFlow.states[paymentMethodChild]
                // Each child of a delivery state is a payment state. Its paymentMethod and
                // localized title are required, and the title's !! throws when the language has no
                // entry.
                val paymentMethod =
                    childCheckoutState?.metaInformation?.get("paymentMethod") as String
                val title =
                    (childCheckoutState?.metaInformation?.get("title") as Map<String, String>)[locale]!!
                // Only the state keyed "paymentCard" gets a subtitle.
                val subtitle =
                    if (paymentMethodChild == "paymentCard") getString(R.string.subtitle_payment_item_card) else null
                val outputOption = NamedOption(
                    paymentMethod,
                    title,
                    subtitle,
                    null
                )
                // Options are keyed by payment state key, so onDeliveryMethodSelected can hand the
                // whole map to the cart.
                opt.childOptions[paymentMethodChild] = outputOption
            }
            // Running this again for the same flow overwrites entries by key instead of
            // duplicating them.
            deliveryPaymentOptions.deliveryPaymentMethods[childState] = opt
        }
        Timber.d("makeDeliveryPaymentOptions, created: $deliveryPaymentOptions")
    }

    /**
     * Builds list rows for the supported delivery state keys. Each row gets the state key, the
     * option's method name, an icon chosen from the state key, the localized text and the price.
     */
    private fun makeSelectableItemList(checkoutFlow: CheckoutFlow): SelectableItemList {

        val selectableItems = SelectableItemList()
        // Only build the delivery -> payment options map once
        if (deliveryPaymentOptions.deliveryPaymentMethods.isEmpty()) makeDeliveryPaymentOptions(
            checkoutFlow
        )

        // The keys come from the map itself through getSupportedDeliveryMethods, so the !! lookup
        // always finds an entry.
        getSupportedDeliveryMethods().forEach { deliveryMethod ->
            val item = deliveryPaymentOptions.deliveryPaymentMethods[deliveryMethod]!!
            val selectableItem = SelectableItem(
                deliveryMethod, item.name,
                getDeliveryMethodIconId(deliveryMethod), item.text ?: "",
                null, item.price, false
            )
            // Enabling depends on the option's method name, which shouldEnableItem compares with
            // "deliveryPostal".
            selectableItem.isEnabled = shouldEnableItem(item.name)
            selectableItems.add(selectableItem)
            Timber.d("makeSelectableItemList: Added $selectableItem")
        }

        Timber.d("makeSelectableItemList: size = " + selectableItems.size())
        return selectableItems
    }

    private fun getSupportedDeliveryMethods(): Collection<String> {
        // Outside Sweden, or from the max order value up, only store pickup is offered
        return if (prefs.market == "SWE" && cart?.orderValue!! < prefs.maxOrderValue!!)
            deliveryPaymentOptions.deliveryPaymentMethods.keys
        else
            deliveryPaymentOptions.deliveryPaymentMethods.keys.filter { it == "deliveryStore" }
    }

    private fun shouldEnableItem(deliveryMethodType: String): Boolean {
        // Postal delivery is disabled above the max order value
        return if (cart?.orderValue!! > prefs.maxOrderValue!!)
            deliveryMethodType != "deliveryPostal"
        else
            true
    }

    /**
     * Any key other than the two known ones falls back to the pickup icon.
     */
    fun getDeliveryMethodIconId(method: String): Int {
        return when (method) {
            "deliveryStore" -> R.drawable.delivery_store
            "deliveryPostal" -> R.drawable.delivery_mail
            else -> R.drawable.delivery_pickup
        }
    }

    // UI
    private fun toggleSlip() {
        Timber.d("toggleSlip")
        // isSlipExpanded is flipped right after expand or collapse is called, so a callback that
        // runs later rotates the arrow to match the new state.
        if (isSlipExpanded) {
            detail_section.collapse {
                rotateExpander()
            }
        } else {
            detail_section.expand {
                rotateExpander()
            }
        }
        isSlipExpanded = !isSlipExpanded
    }

    /**
     * Expanded shows the arrow at 0 degrees and collapsed at 180 degrees.
     */
    private fun rotateExpander() {
        if (isSlipExpanded) {
            slip_expander.rotation = 0f
        } else {
            slip_expander.rotation = 180f
        }
    }
}
