/*
 * Lets the user pick a destination currency, enter an amount in either the home or the destination
 * currency, and add or update that currency in a shopping cart that arrives and leaves through
 * intent extras. The screen switches between two modes. Search mode lists sellable currencies in
 * popular and alphabetical sections. Calculate mode converts between the two amount fields using
 * the selected CurrencyRate. Results arrive asynchronously through three CurrencyViewModel
 * LiveData streams observed in onCreate, whose observers set currentDestinationCurrency and
 * currentCurrencyRate, which all conversion and cart code reads. Pressing add asks the backend for
 * a rounded exchange, checks the reservation limit from prefs, merges the result into the cart and
 * finishes with RESULT_OK.
 */
package se.evveto.forexbank

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.mancj.materialsearchbar.MaterialSearchBar
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.KotlinJsonAdapterFactory
import com.squareup.moshi.Moshi
import de.hdodenhof.circleimageview.CircleImageView
import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask
import moe.banana.jsonapi2.JsonBuffer
import se.evveto.forexbank.adapters.DestinationCurrencyAdapter
import se.evveto.forexbank.adapters.DestinationCurrencySection
import se.evveto.forexbank.data.CurrencyViewModel
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.OrderItem
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.local.CurrencyRate
import se.evveto.forexbank.data.source.local.DestinationCurrency
import se.evveto.forexbank.data.source.remote.CalculatedRoundedAmountMeta
import se.evveto.forexbank.data.source.remote.ExchangeRate
import se.evveto.forexbank.extensions.afterTextChanged
import se.evveto.forexbank.extensions.hideKeyboard
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.ImageUtil
import se.evveto.forexbank.util.NumberFormatUtil
import timber.log.Timber

class AddProductActivity : BaseActivity(), MaterialSearchBar.OnSearchActionListener {
    override fun onButtonClicked(buttonCode: Int) {
        // Ignore
    }

    /**
     * Only dismisses the keyboard; searching already happens on every text change in the search
     * bar's TextWatcher.
     */
    override fun onSearchConfirmed(text: CharSequence?) {
        hideKeyboard()
    }

    override fun onSearchStateChanged(enabled: Boolean) {
        // Ignore
    }


    /**
     * Reconverts whatever is already typed in the home field, used when a new rate arrives; an
     * empty home field leaves the out field as it is.
     */
    private fun populateOutAmount() {

        if (!findViewById<TextInputEditText>(R.id.home_amount).text.isNullOrEmpty()) {
            calcOutAmount(NumberFormatUtil.parseToDouble(findViewById<TextInputEditText>(R.id.home_amount).text.toString(), this))
        }
    }

    /**
     * The rate is applied as home = out × rate, so this divides: with a rate of 10.5, a home
     * amount of 105 gives 10.00. A missing or zero rate leaves the field untouched, which also
     * avoids dividing by zero.
     */
    private fun calcOutAmount(homeAmount: Double) {
        if (currentCurrencyRate != null && currentCurrencyRate!!.rate != 0.0) {
            val outAmount = homeAmount.div(currentCurrencyRate!!.rate)
            // Writing the out field while the home field has focus fires the out field's watcher,
            // which sees its field unfocused and disables adding; the home watcher's checkLimit
            // runs afterwards and sets the final state.
            findViewById<TextInputEditText>(R.id.out_amount).setText(NumberFormatUtil.formatCurrency(outAmount, 2, this))
        }
    }

    /**
     * Inverse of calcOutAmount: an out amount of 10 at a rate of 10.5 gives 105.00. The home field
     * is written only while it lacks focus, so the user's own typing there is never overwritten.
     */
    private fun calcHomeAmount(outAmount: Double) {
        if (currentCurrencyRate != null && currentCurrencyRate!!.rate != 0.0) {
            val homeAmount = outAmount.times(currentCurrencyRate!!.rate)
            if (!findViewById<TextInputEditText>(R.id.home_amount).isFocused) {
                findViewById<TextInputEditText>(R.id.home_amount).setText(NumberFormatUtil.formatCurrency(homeAmount, 2, this))
            }
        }
    }

    /**
     * Used when no rate could be fetched, so no amount can be typed without a rate to convert it.
     */
    private fun disableNumericInput() {
        findViewById<TextInputEditText>(R.id.home_amount).isEnabled = false
        findViewById<TextInputEditText>(R.id.out_amount).isEnabled = false
    }

    private fun enableNumericInput() {
        findViewById<TextInputEditText>(R.id.home_amount).isEnabled = true
        findViewById<TextInputEditText>(R.id.out_amount).isEnabled = true
    }

    /**
     * Screen modes passed to setMode; any other value is ignored there.
     */
    val MODE_SEARCH = 1
    val MODE_CALCULATE = 2
    private var mode = MODE_SEARCH

    /**
     * Built directly on CurrencyRepository; its LiveData results are observed in onCreate.
     */
    val currencyViewModel = CurrencyViewModel(CurrencyRepository)
    /**
     * True when the activity was opened to change the amount of an existing cart item rather than
     * add one; it changes how currency results are handled and how the cart is merged.
     */
    private var isUpdatingAmount = false
    var cart: CurrencyShoppingCart? = null
    /**
     * Estimated price of the item being changed, so checkLimit and addToCart can take it back out
     * of the cart value instead of counting the old and new amounts together; stays 0.0 when
     * adding.
     */
    var estimatedPriceOfChangingAmount = 0.0

    /**
     * Runs on every start, so the intent extras are re-read each time the activity becomes
     * visible.
     */
    override fun onStart() {
        super.onStart()
        if (intent.hasExtra("shopping_cart")) {
            cart = intent?.extras?.getParcelable<CurrencyShoppingCart>("shopping_cart")
            Timber.d("onStart: shopping cart = $cart")
        }

        // With is_amount_change true, the single currency is looked up by code and country and the
        // screen opens in calculate mode; the currenciesResult observer then selects it. Without
        // the extra the full sellable list loads in search mode; with the extra present but false
        // neither load happens.
        if (intent.hasExtra("is_amount_change")) {
            isUpdatingAmount = intent.extras?.getBoolean("is_amount_change") ?: false
            if (isUpdatingAmount) {
                val currencyToChange = intent.extras?.getString("currency_to_change")
                val countryToChange = intent.extras?.getString("country_to_change","")

                // A missing price_to_change reads as 0.0, so nothing is added back to the limit.
                estimatedPriceOfChangingAmount = intent.extras?.getDouble("price_to_change", 0.0)!!
                getSingleCurrency(currencyToChange!!, countryToChange!!)
                setMode(MODE_CALCULATE)
                findViewById<Button>(R.id.add_button).setText(getString(R.string.button_add_product_update))
                supportActionBar?.setTitle(R.string.button_add_product_update)
            }
        } else {
            getSellableCurrencies()
            setMode(MODE_SEARCH)
        }

        populateHomeCurrency()
        Timber.d("onStart: shopping cart = $cart")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_info, menu)
        return true
    }

    /**
     * The toolbar home button cancels the whole activity with RESULT_CANCELED, unlike the back
     * key, which first leaves calculate mode.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> true
            R.id.action_about_reservations -> launchAboutReservations()
            R.id.action_about_gdpr -> launchAboutGDPR()
            android.R.id.home -> {
                returnCancel()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Enables the add button only while the typed home amount fits the remaining limit, and shows
     * the explanation bubble otherwise. Remaining = max − cart value + price of the item being
     * changed: with a max of 50000, a cart of 20000 and an item worth 5000 being edited, it is
     * 35000, so typing 36000 disables adding. A max of -1 or below skips the check and always
     * enables adding. An empty home field changes nothing.
     */
    private fun checkLimit() {
        val maxOrderValue: Float = prefs.maxReservationValue!!
        val remainingLimit = (maxOrderValue.toDouble() - cart?.orderValue!!) + this.estimatedPriceOfChangingAmount
        if (!findViewById<TextInputEditText>(R.id.home_amount).text.isNullOrEmpty()) {
            if (NumberFormatUtil.parseToDouble(findViewById<TextInputEditText>(R.id.home_amount).text.toString(), this) > remainingLimit &&
                    maxOrderValue > -1) {
                disableReservations()
                findViewById<ImageView>(R.id.limit_exceeded_explanation_bubble).visibility = View.VISIBLE
            } else {
                enableReservations()
                findViewById<ImageView>(R.id.limit_exceeded_explanation_bubble).visibility = View.GONE
            }
        }
    }

    /**
     * Guards the add button: a destination currency and a rate must be selected, and the home
     * amount must not parse to zero.
     */
    private fun checkConsistency(): Boolean {
        if (currentDestinationCurrency != null && currentCurrencyRate != null) {
            if (NumberFormatUtil.parseToDouble(findViewById<TextInputEditText>(R.id.home_amount).text.toString(), this) == 0.0) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Does nothing without a selected currency. Otherwise it requests the backend's exchange for
     * the selected rate_id and the typed home amount on the io scheduler and handles the reply on
     * the main thread. On failure it only logs and hides the progress snackbar, leaving the screen
     * as it was.
     */
    private fun addPressed() {
        currentDestinationCurrency?.let {
            if (findViewById<TextInputEditText>(R.id.out_amount).text.isNullOrEmpty()){
                showErrorSnackbar(getString(R.string.error_no_out_amount))
            } else {
                showProgressSnackbar(getString(R.string.message_fetching_rate))
                val disposable = CurrencyRepository.fetchExchangeRate(currentCurrencyRate?.rate_id!!, NumberFormatUtil.parseToDouble(findViewById<TextInputEditText>(R.id.home_amount).text.toString(), this))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                {
                                    hideProgressSnackbar()
                                    addToCart(it)
                                },
                                {
                                    Timber.e(it, "Could not get estimate from backend")
                                    hideProgressSnackbar()
                                }
                        )
                // Added to compositeDisposable alongside the activity's other subscriptions.
                disposable.addTo(compositeDisposable)
            }
        }
    }

    /**
     * Takes the amounts from the exchange's meta, decoded from its JsonBuffer with a Moshi
     * adapter, rather than from the local calculator, so the cart holds the backend's rounded
     * figures. A missing source amount counts as 0.0. A missing target amount makes the method end
     * without any message or result.
     */
    private fun addToCart(exchangeRate: ExchangeRate) {
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val jsonAdapter: JsonAdapter<CalculatedRoundedAmountMeta> = moshi.adapter(CalculatedRoundedAmountMeta::class.java)
        val meta = (exchangeRate.meta as JsonBuffer<CalculatedRoundedAmountMeta>).get(jsonAdapter)
        val sourceCurrencyAmount = meta.resultingSourceCurrencyAmount ?: 0.0
        val targetCurrencyAmount = meta.resultingTargetCurrencyAmount
        val existingItem = currencyAlreadyInCart()
        // Unlike checkLimit, a missing max falls back to 50000 here.
        val maxOrderValue: Float = prefs.maxReservationValue ?: 50000f
        // Projected cart total after this exchange: a cart of 45000 plus a new source amount of
        // 6000, with nothing being changed, gives 51000. That exceeds a 50000 max, so the error
        // shows instead of adding. When changing an item, its old estimated price is subtracted so
        // it is not counted twice.
        val remainingLimit = (cart?.orderValue!! + sourceCurrencyAmount) - this.estimatedPriceOfChangingAmount
        if (targetCurrencyAmount != null) {
            if (remainingLimit > maxOrderValue && maxOrderValue > -1) {
                val errorMsg = String.format(getString(R.string.error_limit_exeeded_when_recalculated), String.format("%d", maxOrderValue.toInt()))
                showErrorSnackbar(errorMsg)
            } else {
                // A currency already in the cart is never duplicated: when changing an amount, the
                // item's amount and price are replaced; otherwise the new exchange is added on top
                // of them.
                if (existingItem != null) {
                    if (isUpdatingAmount) {
                        existingItem.amount = targetCurrencyAmount
                        existingItem.estimatedPrice = sourceCurrencyAmount
                        Analytics.logEditShoppingCartItem(cart!!.homeCurrencyCode, existingItem.estimatedPrice, existingItem.currencyCode, existingItem.amount)
                    } else {
                        existingItem.amount = existingItem.amount.plus(targetCurrencyAmount)
                        existingItem.estimatedPrice = existingItem.estimatedPrice.plus(sourceCurrencyAmount)
                        Analytics.logCurrencyAddedToShoppingCart(cart!!.homeCurrencyCode, existingItem.estimatedPrice, existingItem.currencyCode, existingItem.amount)
                    }
                } else {
                    // New line item built from the exchange's id and target code plus the selected
                    // currency's names, country and flag.
                    val currencyShoppingCartItem = OrderItem(
                            exchangeRate.id,
                            exchangeRate.targetCurrencyCode!!,
                            currentDestinationCurrency!!.currencyName!!,
                            currentDestinationCurrency!!.countryCode,
                            currentDestinationCurrency!!.countryName!!,
                            currentDestinationCurrency!!.currencyFlagCode,
                            targetCurrencyAmount,
                            sourceCurrencyAmount
                    )
                    Analytics.logCurrencyAddedToShoppingCart(cart!!.homeCurrencyCode, currencyShoppingCartItem.estimatedPrice, currencyShoppingCartItem.currencyCode, currencyShoppingCartItem.amount)
                    cart?.addItem(currencyShoppingCartItem)
                }
                // Reached whenever the limit check passes, after the cart has been changed in
                // place.
                returnOk()
            }
        }
    }

    /**
     * Matches by currency code only, so two countries sharing a currency map to one item; if
     * several items match, the last one wins because forEach keeps overwriting ret.
     */
    private fun currencyAlreadyInCart(): OrderItem? {
        var ret: OrderItem? = null
        cart?.orderItems!!.forEach { currencyShoppingCartItem ->
            if (currencyShoppingCartItem.currencyCode?.equals(currentDestinationCurrency?.currencyCode)!!) {
                ret = currencyShoppingCartItem
            }
        }
        return ret
    }

    /**
     * Hands the possibly modified cart back under the same shopping_cart key it was received with.
     */
    private fun returnOk() {
        val resultIntent = Intent()
        resultIntent.putExtra("shopping_cart", cart)
        Timber.d("returnOk, returning cart: $cart")
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    private fun returnCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Android treats a negative request code as asking for no result, so this simply opens the
     * about screen.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("ObsoleteSdkInt")
    private fun launchAboutReservations(): Boolean {
        val aboutReservationsIntent = Intent(this, AboutReservationsActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            @Suppress("DEPRECATION")
            startActivityForResult(aboutReservationsIntent, -1, null)
        } else {
            startActivityForResult(aboutReservationsIntent, -1)
        }
        return true
    }

    /**
     * The selection and its rate. All conversion, limit and cart code reads these, and
     * getCurrencyRate clears the rate before each new fetch.
     */
    var currentDestinationCurrency: DestinationCurrency? = null
    var currentCurrencyRate: CurrencyRate? = null
    var destinationCurrencyAdapter = DestinationCurrencyAdapter(ArrayList(), { destinationCurrency -> destinationCurrencyClicked(destinationCurrency) })

    /**
     * One-column vertical grid with dividers; setupSectionedAdapter sets the adapter later.
     */
    private fun initializeRecycler() {
        val layoutManager = GridLayoutManager(this, 1)
        layoutManager.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.recycler).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
    }

    /**
     * Picks unranked, non-scarce currencies whose country name starts with the given letter,
     * ignoring case; currencies without a country name never match.
     */
    private fun getDestinationCurrenciesByInitial(destinationCurrencies: List<DestinationCurrency>, initial: String): List<DestinationCurrency> {
        val ret = ArrayList<DestinationCurrency>()
        for (ds in destinationCurrencies) {
            if ((ds.popularityRank == null) && (ds.countryName != null) &&
                    ds.countryName!!.startsWith(initial, true) && !ds.isScarce) {
                ret.add(ds)
            }
        }
        return ret
    }

    /**
     * Any non-null popularityRank counts as popular; the list keeps input order, so the rank value
     * is not used for sorting.
     */
    private fun getPopularDestinationCurrencies(destinationCurrencies: List<DestinationCurrency>): List<DestinationCurrency> {
        val ret = ArrayList<DestinationCurrency>()
        for (ds in destinationCurrencies) {
            if ((ds.popularityRank != null) && !ds.isScarce) {
                ret.add(ds)
            }
        }
        return ret
    }

    /**
     * Rebuilds the whole adapter on each result: a popular section first, then one section per
     * letter A–Z, then Å, Ä and Ö, skipping empty sections. Scarce currencies are left out
     * everywhere. Ranked currencies appear only under popular, and an unranked one whose country
     * name starts with any other character appears in no section.
     */
    private fun setupSectionedAdapter(destinationCurrencies: List<DestinationCurrency>) {

        val sectionAdapter = SectionedRecyclerViewAdapter()

        val sectionParameters = SectionParameters.builder()
                .itemResourceId(R.layout.listitem_country_currency)
                .headerResourceId(R.layout.sectionheader_country_currency)
                .build()

        val popularCurrencies = getPopularDestinationCurrencies(destinationCurrencies)
        if (popularCurrencies.size > 0) {
            val section: Section = DestinationCurrencySection(getString(R.string.search_results_popular),
                    popularCurrencies, this, sectionParameters, { destinationCurrency -> destinationCurrencyClicked(destinationCurrency) })
            sectionAdapter.addSection(section)
        }

        // Walks character codes so each header is the letter itself; the loop below adds the
        // letters outside A–Z.
        for (letter in 'A'.toInt()..'Z'.toInt()) {
            val currencies = getDestinationCurrenciesByInitial(destinationCurrencies, letter.toChar().toString() )
            if (currencies.size > 0) {
                val section: Section = DestinationCurrencySection(letter.toChar().toString(),
                        currencies, this, sectionParameters, { destinationCurrency -> destinationCurrencyClicked(destinationCurrency) })
                sectionAdapter.addSection(section)
            }
        }
        for (letter in arrayListOf<Char>('Å', 'Ä', 'Ö')) {
            val currencies = getDestinationCurrenciesByInitial(destinationCurrencies, letter.toString() )
            if (currencies.size > 0) {
                val section: Section = DestinationCurrencySection(letter.toString(),
                        currencies, this, sectionParameters, { destinationCurrency -> destinationCurrencyClicked(destinationCurrency) })
                sectionAdapter.addSection(section)
            }
        }

        findViewById<RecyclerView>(R.id.recycler).adapter = sectionAdapter
    }

    /**
     * Wires the two amount fields so typing in either one converts into the other through the
     * current rate.
     */
    private fun setupCalculator() {
        // Tapping a field clears both amounts and disables adding, so a fresh amount must be typed
        // before the add button comes back.
        findViewById<TextInputEditText>(R.id.out_amount).setOnClickListener {
            findViewById<TextInputEditText>(R.id.out_amount).setText(null)
            findViewById<TextInputEditText>(R.id.home_amount).setText(null)
            disableReservations()
        }
        findViewById<TextInputEditText>(R.id.home_amount).setOnClickListener{
            findViewById<TextInputEditText>(R.id.home_amount).setText(null)
            findViewById<TextInputEditText>(R.id.out_amount).setText(null)
            disableReservations()
        }

        // Only a change made while this field has focus converts and rechecks the limit. Text set
        // programmatically into an unfocused field, as calcOutAmount does, lands in the else
        // branch and disables adding.
        findViewById<TextInputEditText>(R.id.out_amount).afterTextChanged({
            if (findViewById<TextInputEditText>(R.id.out_amount).isFocused) {
                if (it.isNotEmpty() && it.isNotBlank()) {
                    // calcHomeAmount must run first: it writes the home field that checkLimit then
                    // compares with the limit.
                    calcHomeAmount(NumberFormatUtil.parseToDouble(it, this))
                    checkLimit()
                } else {
                    disableReservations()
                }
            } else {
                disableReservations()
            }
        }, {
            if (findViewById<TextInputEditText>(R.id.out_amount).isFocused) {
                if (findViewById<TextInputEditText>(R.id.out_amount).text?.length != 0) {
                }
            }
        })
        findViewById<TextInputEditText>(R.id.home_amount).afterTextChanged({
            if (findViewById<TextInputEditText>(R.id.home_amount).isFocused) {
                if (it.isNotEmpty() && it.isNotBlank()) {
                    // calcOutAmount's write fires the out field's watcher, which disables adding;
                    // checkLimit afterwards decides the final state.
                    calcOutAmount(NumberFormatUtil.parseToDouble(it, this))
                    checkLimit()
                } else {
                    disableReservations()
                }
            } else {
                disableReservations()
            }
        }, {
            if (findViewById<TextInputEditText>(R.id.home_amount).isFocused) {
                if (findViewById<TextInputEditText>(R.id.home_amount).text?.length != 0) {
                }
            }
        })
    }
    /**
     * Re-attaches the same consistency-checked click handler as onCreate and restores full
     * opacity.
     */
    internal fun enableReservations() {
        Timber.d("Enabling reservations")
        findViewById<Button>(R.id.add_button).setOnClickListener {
            if (checkConsistency()) {
                addPressed()
            }
        }
        findViewById<Button>(R.id.add_button).alpha = 1.0f
        findViewById<Button>(R.id.add_button).isEnabled = true
    }

    /**
     * Greys the button to 20% opacity as well as disabling it.
     */
    internal fun disableReservations() {
        Timber.d("Disabling reservations")
        findViewById<Button>(R.id.add_button).alpha = 0.2F
        findViewById<Button>(R.id.add_button).isEnabled = false
    }

    /**
     * The result arrives through currenciesResult, where isUpdatingAmount makes the observer take
     * the first record.
     */
    private fun getSingleCurrency(currencyCode: String, countryCode : String) {
        currencyViewModel.getDestinationCurrencyByPrimaryKey(currencyCode, countryCode, "")
    }

    /**
     * Clearing the rate first keeps calculations and checkConsistency from using the previous
     * currency's rate until currencyRateResult or currencyRateError arrives.
     */
    private fun getCurrencyRate() {
        if (currentDestinationCurrency != null) {
            currentCurrencyRate = null
            currencyViewModel.getCurrencyRate(prefs.market!!, prefs.homeCurrency!!, currentDestinationCurrency!!.currencyCode)
        }
    }

    /**
     * For a home flag of fi, the large image shows the eu flag and the small one the fi flag; any
     * other home flag shows only the large image and clears the small one.
     */
    private fun populateHomeCurrency() {
        var countryFlag: Drawable? = null
        val currencyFlag = if (prefs.homeFlag == "fi") {
            countryFlag = ImageUtil.getFlag(this, "fi")
            ImageUtil.getFlag(this, "eu")
        } else {
            ImageUtil.getFlag(this, prefs.homeFlag)
        }
        findViewById<CircleImageView>(R.id.home_flag_image).setImageDrawable(currencyFlag)
        findViewById<CircleImageView>(R.id.home_small_flag_image).setImageDrawable(countryFlag)
        findViewById<TextView>(R.id.home_info_currency_code).text = prefs.homeCurrency
        findViewById<TextView>(R.id.home_info_destination_name).text = prefs.homeCountryName
    }

    /**
     * Fills the destination header from currentDestinationCurrency; does nothing when none is
     * selected.
     */
    private fun populateOutCurrency() {
        if (currentDestinationCurrency != null) {
            // If this is a currency with only one country, we don't need to show a small flag
            val countryFlag: Drawable?
            if ((currentDestinationCurrency?.countryFlagCode == currentDestinationCurrency?.currencyFlagCode) ||
                (currentDestinationCurrency?.countryCode.isNullOrEmpty())) {
                countryFlag = null
            } else {
                countryFlag = ImageUtil.getFlag(this, currentDestinationCurrency?.countryFlagCode)
            }

            val currencyFlag = ImageUtil.getFlag(this, currentDestinationCurrency?.currencyFlagCode)
            findViewById<CircleImageView>(R.id.out_flag_image).setImageDrawable(currencyFlag)
            findViewById<CircleImageView>(R.id.out_small_flag_image).setImageDrawable(countryFlag)
            findViewById<TextView>(R.id.out_info_currency_code).text = currentDestinationCurrency?.currencyCode
            // Country name and destination name are joined with a space; the check below replaces
            // the whole line when the country name is empty.
            findViewById<TextView>(R.id.out_info_destination_name).text =
                    "${currentDestinationCurrency?.countryName} ${currentDestinationCurrency?.destinationName}"

            // Some currencies have no country name; show the currency name instead
            if (currentDestinationCurrency?.countryName.isNullOrEmpty()) {
                findViewById<TextView>(R.id.out_info_destination_name).text = currentDestinationCurrency?.currencyName
            }
        }
    }

    /**
     * Shows the rate scaled by a power of ten so the displayed figure is at least 1. The factor
     * goes 1, 10, 100… and each pass rewrites the text, leaving the last. With a rate of 0.0123
     * the passes give 0.0123, 0.123 and 1.23, so the text is formatted with 100 and 1.2300.
     */
    private fun populateInfoPane() {
        currentCurrencyRate?.let {
            var conversionFactor = 0.1f
            do {
                conversionFactor *= 10
                val calculatedRate = conversionFactor * it.rate
                findViewById<TextView>(R.id.info_current_rate).text =
                        String.format(getString(R.string.info_current_rate),
                                conversionFactor.toInt().toString(),
                                currentCurrencyRate?.targetCurrencyCode,
                                "%.4f".format(calculatedRate),
                                currentCurrencyRate?.sourceCurrencyCode)
            } while (calculatedRate < 1.0F)
        }
        // Without a rate the out amount is cleared, since no conversion backs it any more.
        if (currentCurrencyRate == null) {
            findViewById<TextView>(R.id.info_current_rate).text = getString(R.string.currency_rate_missing)
            findViewById<TextInputEditText>(R.id.out_amount).setText(null)
        }
    }

    /**
     * Results reach the currenciesResult observer, which rebuilds the sectioned list; an empty
     * string falls back to the full sellable list.
     */
    private fun searchCurrencies(searchString: String) {
        if (searchString.isNotEmpty()) {
            // Wildcards for a LIKE match on both sides
            val searchPattern = "%$searchString%"
            currencyViewModel.searchSellableCurrencies(prefs.language!!, this, searchPattern)
            findViewById<TextView>(R.id.search_results_label).text =
                    String.format(getText(R.string.search_results_heading).toString(), searchString)
        } else {
            getSellableCurrencies()
        }
        setMode(MODE_SEARCH)
    }

    /**
     * Clears the search heading because the full list is shown.
     */
    private fun getSellableCurrencies() {
        currencyViewModel.getSellableCurrencies(prefs.language!!, this)
        setMode(MODE_SEARCH)
        findViewById<TextView>(R.id.search_results_label).text = null
    }

    /**
     * Selecting a currency in any section opens the calculator for it.
     */
    private fun destinationCurrencyClicked(destinationCurrency: DestinationCurrency) {
        Timber.d("ViewDestinationCurrency clicked: $destinationCurrency")
        currentDestinationCurrency = destinationCurrency
        populateCalculator()
    }

    /**
     * Order matters: the rate request comes first and clears the old rate. Unless the new rate has
     * already arrived, populateInfoPane at the end shows the missing-rate text and clears the out
     * field until it is delivered.
     */
    private fun populateCalculator() {
        getCurrencyRate()
        hideKeyboard()
        setMode(MODE_CALCULATE)
        populateOutCurrency()
        findViewById<TextInputEditText>(R.id.out_amount).clearFocus()
        findViewById<TextInputEditText>(R.id.home_amount).clearFocus()
        populateInfoPane()
    }

    /**
     * Rejects null and unknown values. Calculate mode hides the search panel and bar and shows the
     * calculator; search mode does the reverse.
     */
    private fun setMode(aMode: Int?) {
        if (aMode == null || aMode != MODE_CALCULATE && aMode != MODE_SEARCH) {
            return
        }
        mode = aMode
        if (mode == MODE_CALCULATE) {
            Timber.d("Setting MODE_CALCULATE")
            findViewById<ConstraintLayout>(R.id.search).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.calculator).visibility = View.VISIBLE
            hideSearch()
        } else if (mode == MODE_SEARCH) {
            Timber.d("Setting MODE_SEARCH")
            findViewById<ConstraintLayout>(R.id.search).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.calculator).visibility = View.GONE
            showSearch()
        }
    }

    internal fun hideSearch() {
        findViewById<MaterialSearchBar>(R.id.search_bar).visibility = View.GONE
    }

    internal fun showSearch() {
        findViewById<MaterialSearchBar>(R.id.search_bar).visibility = View.VISIBLE
    }

    /**
     * In calculate mode, back returns to the currency list; only from search mode does it close
     * the activity.
     */
    override fun onBackPressed() {
        if (mode == MODE_CALCULATE) {
            setMode(MODE_SEARCH)
        } else {
            super.onBackPressed()
        }
    }

    private fun launchAboutGDPR(): Boolean {
        val aboutGDPRIntent = Intent(this, GDPRActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            @Suppress("DEPRECATION")
            startActivityForResult(aboutGDPRIntent, -1, null)
        } else {
            startActivityForResult(aboutGDPRIntent, -1)
        }
        return true
    }

    /**
     * Sets up the toolbar, search bar, calculator and the three view-model observers; onStart,
     * which runs after this, triggers the first loads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_product)

        val drawable = getDrawable(R.drawable.information)
        findViewById<Toolbar>(R.id.toolbar).overflowIcon = drawable
        findViewById<Toolbar>(R.id.toolbar).showOverflowMenu()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setToolBarStyle(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        initializeRecycler()

        findViewById<MaterialSearchBar>(R.id.search_bar).addTextChangeListener(object : TextWatcher {

            // A cancelled Timer cannot schedule again, so afterTextChanged creates a new one each
            // time onTextChanged has cancelled it, and none before the first edit. The scheduled
            // task only logs, after a second without new input, and then ends the Timer's thread.
            private var timer: Timer? = null
            private val delay: Long = 1000
            // Searches on every change rather than waiting for the timer; an empty bar triggers
            // nothing here.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                Timber.d("onTextChanged Searching for $s")
                timer?.cancel()
                if (findViewById<MaterialSearchBar>(R.id.search_bar).text?.isNotEmpty() == true ) {
                    searchCurrencies(findViewById<MaterialSearchBar>(R.id.search_bar).text)
                }
            }

            override fun afterTextChanged(editable: Editable) {
                Timber.d("afterTextChanged")
                Timber.d("afterTextChanged, scheduling timer...")
                // The text is read here, on the main thread.
                val text = editable.toString()
                val thisTimer = Timer()
                timer = thisTimer
                thisTimer.schedule(object : TimerTask() {
                    override fun run() {
                        if (text.isNotEmpty()) {
                            Timber.d("afterTextChanged, timer.run, invoking logSearchCartCurrency()")
                        }
                        thisTimer.cancel()
                    }
                }, delay)
            }

            override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {
                Timber.d("beforeTextChanged")
            }
        })
        findViewById<MaterialSearchBar>(R.id.search_bar).setOnSearchActionListener(this)

        // Focusing the search bar reloads the full sellable list and switches back to search mode.
        findViewById<MaterialSearchBar>(R.id.search_bar).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus : Boolean) {
                if (hasFocus) {
                    Timber.d("setOnFocusChangeListener: About to getPopularProducts")
                    getSellableCurrencies()
                    setMode(MODE_SEARCH)
                }

            }
        })


        setupCalculator()

        // When changing an amount, the lookup's record, which arrives in calculate mode, is taken as
        // the currency being edited and the calculator opens at once. Otherwise, as for lists the
        // user asks for in search mode, the list is rebuilt, and a single result is preselected
        // with its rate fetched while the list stays visible.
        currencyViewModel.currenciesResult().observe(this, Observer<List<DestinationCurrency>> { destinationCurrencies ->
            if (destinationCurrencies != null) {
                Timber.d("Before setting adapter, found ${destinationCurrencies.size} records")
                if (isUpdatingAmount && mode == MODE_CALCULATE && destinationCurrencies.isNotEmpty()) {
                    currentDestinationCurrency = destinationCurrencies[0]
                    this.populateCalculator()
                } else {
                    setupSectionedAdapter(destinationCurrencies.toList())
                    if (destinationCurrencies.size == 1) {
                        currentDestinationCurrency = destinationCurrencies[0]
                        this.populateOutCurrency()
                        this.getCurrencyRate()
                    }
                }
            }
        })

        // A new rate enables the fields, refreshes the rate text and reconverts any home amount
        // already typed. That write hits the unfocused out field, so the add button stays disabled
        // until the user edits an amount.
        currencyViewModel.currencyRateResult().observe(this, Observer<CurrencyRate> { currencyRate ->
            if (currencyRate != null) {
                currentCurrencyRate = currencyRate
                this.enableNumericInput()
                this.populateInfoPane()
                this.populateOutAmount()
            }
        })
        // Without a rate no input is allowed; populateInfoPane then shows the missing-rate text
        // and clears the out field.
        currencyViewModel.currencyRateError().observe(this, Observer<String> { errorMessage ->
            Timber.d("currencyRateError: got $errorMessage")
            this.disableNumericInput()
            currentCurrencyRate = null
            showErrorSnackbar(resources.getString(R.string.error_no_such_currency_rate))
            this.populateInfoPane()
        })
        // The limit bubble starts hidden and a tap dismisses it; checkLimit shows it again when
        // the limit is exceeded.
        findViewById<ImageView>(R.id.limit_exceeded_explanation_bubble).visibility = View.GONE
        findViewById<ImageView>(R.id.limit_exceeded_explanation_bubble).setOnClickListener {
            findViewById<ImageView>(R.id.limit_exceeded_explanation_bubble).visibility = View.GONE
        }
        // Initial handler for the add button; enableReservations installs the same one again.
        findViewById<Button>(R.id.add_button).setOnClickListener {
            if (checkConsistency()) {
                addPressed()
            }
        }
    }
}
