/*
 * Runs the main currency calculator screen, where the user picks a destination currency and
 * converts amounts. On first start, onCreate fills in locale preferences from the phone's market
 * or opens settings for the user to choose one. It then wires up the search, refresh and tap
 * listeners and registers observers on CurrencyViewModel. A destination-currency result holding
 * exactly one record leads to a currency-rate request, and the rate result or error then turns
 * numeric input on or off. The mode, current currency and current rate fields are shared state
 * that these listeners and observers read and change.
 */
package se.evveto.forexbank

import android.animation.Animator
import android.animation.TimeInterpolator
import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import com.squareup.moshi.KotlinJsonAdapterFactory
import com.squareup.moshi.Moshi
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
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
import se.evveto.forexbank.data.source.remote.CurrencyContent
import se.evveto.forexbank.data.source.remote.ExchangeRate
import se.evveto.forexbank.extensions.afterTextChanged
import se.evveto.forexbank.extensions.hideKeyboard
import se.evveto.forexbank.extensions.highlight
import se.evveto.forexbank.extensions.marginPx
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.DatabaseLoader
import se.evveto.forexbank.util.ImageUtil
import se.evveto.forexbank.util.LocaleUtil
import se.evveto.forexbank.util.NumberFormatUtil
import timber.log.Timber
import java.text.DecimalFormatSymbols
import java.util.Date
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * Also acts as the PopupMenu item click listener, so that callback must be implemented on this
 * class.
 */
class MainActivity : BaseActivity(), PopupMenu.OnMenuItemClickListener {

    /**
     * The two screen modes are passed to setMode, and mode starts in search mode.
     * mode holds one of these two values and is compared against them in onBackPressed and
     * refreshUI.
     *
     * MODE_SEARCH equals the initial value of mode and the fallback in onRestoreInstanceState.
     * Passed to setMode by both searchCurrencies and getPopularCurrencies.
     */
    val MODE_SEARCH = 1
    /* Mode code for the primary display */
    val MODE_CALCULATE = 2
    /**
     * populateSOFT only reveals the four-truths section while mode equals MODE_CALCULATE.
     * setMode only ever assigns MODE_SEARCH or MODE_CALCULATE here.
     */
    private var mode = MODE_SEARCH

    /**
     * This list is handed to the adapter below by reference, so it must be changed in place rather
     * than replaced, or the adapter keeps reading a stale list.
     * Handed to every letter section, but not to the popular section.
     */
    val sellableCurrencies = ArrayList<String>()

    /**
     * Created directly by the activity, and queried on the main thread for the oldest stored
     * update time, which is read as epoch milliseconds.
     */
    val currencyViewModel = CurrencyViewModel(CurrencyRepository)

    /**
     * The adapter starts with an empty list, and row clicks go to destinationCurrencyClicked.
     */
    var destinationCurrencyAdapter: DestinationCurrencyAdapter =
            DestinationCurrencyAdapter(ArrayList<DestinationCurrency>(), { destinationCurrencyClicked(it) }, sellableCurrencies)

    /**
     * Set here when the currencies observer gets exactly one record. It is then rendered by
     * populateOutCurrency and used when fetching a rate.
     *
     * Null until destinationCurrencyClicked runs; while null, getCurrencyRate returns early and
     * populateOutCurrency leaves the out pane untouched.
     *
     * fetchPrimaryCurrency and populateSOFT read this with !!, so it must be set before
     * populateInfoPane runs with a non-null rate.
     *
     * Read with !! in startReservation, so it must be non-null whenever a reservation is started.
     */
    var currentDestinationCurrency: DestinationCurrency? = null
    /* The current currency rate record. */
    /**
     * Filled by the rate observer and set back to null by the error observer, so a null value
     * means no usable rate for the current currency.
     *
     * Every conversion reads this rate. While it is null, calcOutAmount and calcHomeAmount leave
     * both fields untouched. It is kept across recreation as a Parcelable.
     *
     * Supplies rate_id and targetCurrencyCode to the reservation; a null
     * currentDestinationCurrency turns reservation into a no-op.
     */
    var currentCurrencyRate: CurrencyRate? = null

    /** Flag - true if user is selling foreign currency to get HOME currency
     *         false if user is buying foreign currency with HOME currency
     *
     * Picks multiply or divide in the two conversions. When true, enableReservationsByDirection
     * always ends with the reserve button disabled.
     *
     * Chooses the order of the currency codes in the rate request; see getCurrencyRate.
     *
     * Picks which side gets the buy format and which gets the sell format, and which way the arrow
     * slides in animateArrow.
     *
     * Flipped only at the end of animateCurrencyInversion, after the pane movements have been
     * worked out from its old value; other classes can read it but only this class can change it.
     */
    var directionSellForeign = false
        private set

    /**
     * Returning true marks the tapped bottom item as selected, and returning false for an unknown
     * id leaves the selection unchanged.
     */
    private val mOnNavigationItemSelectedListener: BottomNavigationView.OnNavigationItemSelectedListener = object: BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_store_finder -> {
                    val intent = Intent(this@MainActivity, MapsActivity::class.java)
                    if (Build.VERSION.SDK_INT >= 16) {
                        // The three-argument overload with an options Bundle exists only from API
                        // 16. A negative request code means onActivityResult is not called for
                        // this launch.
                        startActivityForResult(intent, -1, null)
                    } else {
                        startActivityForResult(intent, -1)
                    }
                    return true
                }
                R.id.navigation_currency_calculator -> {
                    // The calculator item only reports success and starts nothing.
                    return true
                }
                R.id.navigation_settings -> {
                    val intent = Intent(this@MainActivity, SettingsActivity::class.java)
                    if (Build.VERSION.SDK_INT >= 16) {
                        startActivityForResult(intent, -1, null)
                    } else {
                        startActivityForResult(intent, -1)
                    }
                    return true
                }
            }
            return false
        }
    }

    private fun isLocalePrefsSet(): Boolean {
        // All four values must be non-empty. If any one is null or empty, the prefs count as unset
        // and first-start handling runs.
        return !(prefs.homeCurrency.isNullOrEmpty() || prefs.homeFlag.isNullOrEmpty() ||
                prefs.market.isNullOrEmpty() || prefs.language.isNullOrEmpty())
    }

    private fun setDefaultLocalePrefs(): Boolean {
        // The locale is only logged. Only the market decides the result.
        val defaultLocale = LocaleUtil.getDefaultLocale(this)
        Timber.d("setDefaultLocalePrefs: locale = $defaultLocale")
        val defaultMarket = LocaleUtil.getDefaultCountry3(applicationContext)
        Timber.d("setDefaultLocalePrefs: market = $defaultMarket")
        // Returns true only when the phone's three-letter country is in SUPPORTED_MARKETS. In that
        // case the market prefs are written before returning.
        when (defaultMarket) {
            in LocaleUtil.SUPPORTED_MARKETS -> {
                LocaleUtil.setMarketPrefs(defaultMarket, this)
                return true
            }
            else -> return false
        }
    }


    protected override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        // Check whether the locale prefs are set. If not, derive them from the phone's locale,
        // or let the user select a market.
        Timber.d("onCreate: About to check prefs for first time start")
        if (!isLocalePrefsSet())  {

            Timber.d("onCreate: prefs not set, assuming first time start")
            // If the phone's market is supported, set prefs accordingly.
            if (setDefaultLocalePrefs()) {
                Timber.d("onCreate: Default prefs set, phone belonging to known market")
            } else {
                Timber.d("onCreate: Default prefs set, phone needs market selection")
                val intent = Intent(this@MainActivity, SettingsActivity::class.java)
                if (Build.VERSION.SDK_INT >= 16) {
                    startActivityForResult(intent, -1, null)
                } else {
                    startActivityForResult(intent, -1)
                }
            }
        } else {
            // Runs only on the already-configured path, where isLocalePrefsSet has shown market is
            // non-empty, so the non-null assertion holds.
            Analytics.setMarket(prefs.market!!)
        }
        // Runs on every branch, including right after settings is launched, so it shows whatever
        // home prefs are stored at this moment.
        populateHomeCurrency()

        // Start with an empty search results label.
        findViewById<TextView>(R.id.search_results_label).text = null

        swipe_refresh.setOnRefreshListener {
            if (isOnline) {
                reloadDestinationCurrencies(prefs.language!!, prefs.market!!)
            }
            // The spinner is cleared right away whether or not a reload was started, and offline
            // pulls do nothing else.
            swipe_refresh.isRefreshing = false
        }


        // Clear the contents of the search box and about the current destination currency,
        // then get the default list of popular destination currencies for this user.
        clear_search.setOnClickListener {
            // Resets the adapter and label before requesting the popular list, so old search rows
            // do not stay visible meanwhile. It also clears the stored currency choice and returns
            // to search mode.
            search.text = null
            destinationCurrencyAdapter.destinationCurrencies.clear()
            recycler.adapter = destinationCurrencyAdapter
            destinationCurrencyAdapter.notifyDataSetChanged()
            findViewById<TextView>(R.id.search_results_label).text = null
            getPopularCurrencies(prefs.homeCurrency!!)
            clearCurrencyPrefs()
            hideHeadline()
            setMode(MODE_SEARCH)
        }

        reserve_button.visibility = View.VISIBLE
        disableReservations()
        reserve_button.setOnClickListener { beginReservationFlow() }

        switch_direction_button.setOnClickListener { switchDirection() }
        initializeRecycler()

        /**
         * Do an action on every search field change.
         */
        search.afterTextChanged(
        {
            // Every edit reruns searchCurrencies with the whole current text. The second callback
            // logs the search once typing has finished.
            searchCurrencies(it.toString())
        },
        OnCreateSearchCurrency)


        search.setOnFocusChangeListener{ _, hasFocus ->
            if (hasFocus) {
                Timber.d("setOnFocusChangeListener: About to getPopularProducts")
                getPopularCurrencies(prefs.homeCurrency!!)
                clearCurrencyPrefs()
                hideHeadline()
                setMode(MODE_SEARCH)

            } else {
                showHeadline()
            }
        }

        // Tapping either home view only animates the home flag through animateUnClickableView.
        // Unlike the out side, it never opens a search.
        home_flag_image.setOnClickListener { animateUnClickableView(home_flag_image!!) }
        home_info_layout.setOnClickListener { animateUnClickableView(home_flag_image!!) }
        // Requesting focus on the search field also fires the focus listener above, which loads
        // popular currencies and clears the stored choice.
        out_info_layout.setOnClickListener {
            setMode(MODE_SEARCH)
            fetchSellableCurrencies()
            search.requestFocus()
            hideErrorSnackbar()
        }
        out_flag_image.setOnClickListener {
            setMode(MODE_SEARCH)
            fetchSellableCurrencies()
            search.requestFocus()
            hideErrorSnackbar()
        }

        // Explain the old data warning when its triangle is tapped.
        old_data_warning_triangle.setOnClickListener {
            // The bubble is only ever made visible here. Nothing in this class hides it.
            old_data_explanation_bubble.visibility =View.VISIBLE
        }



        currencyViewModel.loadOldestUpdateFromDb()

        // Observe and respond to changes in the list of destination currencies.
        currencyViewModel.currenciesResult().observe(this, Observer { result ->
            if (result != null) {
                Timber.d("Before setting adapter, found ${result.size} records")
                setupSectionedAdapter(result.toList())
                when (result.size) {
                    1 -> {
                        // This is the record we are to retrieve.
                        currentDestinationCurrency = result[0]
                        populateOutCurrency()
                        // Initiate retrieval of the current currencyRate for this DestinationCurrency.
                        getCurrencyRate()
                    }
                }
            }
        })

        currencyViewModel.currencyRateResult().observe(this, Observer { result ->
            if (result != null) {
                currentCurrencyRate = result
                // Numeric input is enabled only after a rate arrives, so amounts are never entered
                // without a rate to convert with.
                enableNumericInput()
                populateInfoPane()
                populateOutAmount()
            }
        })

        currencyViewModel.currencyRateError().observe(this, Observer { result ->
            Timber.d("currencyRateError: got $result")
            // On any rate error, input is disabled and the rate is cleared before populateInfoPane
            // runs, so the pane redraws without a rate.
            disableNumericInput()
            currentCurrencyRate = null
            populateInfoPane()
        })

        // Both branches load the single stored currency, focus the amount field and enter
        // calculate mode. The else branch first calls LocaleUtil.initOutCurrencyPrefs when no out
        // currency is stored.
        if (prefs.selectedOutCurrency != null) {
            getSingleCurrency()
            out_amount.requestFocus()
            setMode(MODE_CALCULATE)
        } else {
            LocaleUtil.initOutCurrencyPrefs()
            getSingleCurrency()
            out_amount.requestFocus()
            setMode(MODE_CALCULATE)
        }

        setupCalculator()
        setupErrorBubbles()


        // Listen for clicks to the bottom navigation items.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }

    private fun fetchSellableCurrencies() {
        CurrencyRepository.getSellableCurrencies()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ currencies ->
                    Timber.d("fetchSellableCurrencies: Got ${currencies.size} sellable currencies")

                    // The shared list is cleared and refilled in place, and duplicate codes are
                    // skipped. For example, results with codes EUR, EUR and USD leave the list as
                    // EUR, USD.
                    sellableCurrencies.clear()
                    currencies.forEach {
                        if (!sellableCurrencies.contains(it.currencyCode)) {
                            sellableCurrencies.add(it.currencyCode)
                        }
                    }

                    Timber.d("fetchSellableCurrencies: resulted in ${sellableCurrencies.size} unique currencies")
                }, { error ->
                    Timber.e(error, "fetchSellableCurrencies: Failed to get sellable currencies")
                }).addTo(compositeDisposable)


    }

    /*
     * Runs the currency calculator screen. It holds the selected rate, the destination currency, the
     * trade direction and a screen mode, and uses them to convert between the home and foreign amount
     * fields. It also decides whether the reserve button is usable from the configured limits and the
     * direction, and it switches between the headline and search layouts. onSaveInstanceState writes
     * the four state values to the Bundle under fixed keys. onRestoreInstanceState reads them back,
     * repopulates the panes and only then reapplies the mode. onResume refreshes data from the view
     * model, and onPause clears it.
     */

    /**
     * Starts all three explanation bubbles hidden and makes each one hide itself when tapped.
     * checkLimit and onResume change their visibility later.
     */
    private fun setupErrorBubbles(){
        // todo make one generic bubble callback function here

        old_data_explanation_bubble.visibility = View.GONE
        old_data_explanation_bubble.setOnClickListener {
            old_data_explanation_bubble.visibility = View.GONE
        }

        limit_exceeded_explanation_bubble.visibility = View.GONE
        limit_exceeded_explanation_bubble.setOnClickListener {
            limit_exceeded_explanation_bubble.visibility = View.GONE
        }

        home_currency_fixed_bubble.visibility = View.GONE
        home_currency_fixed_bubble.setOnClickListener {
            home_currency_fixed_bubble.visibility = View.GONE
        }

    }

    override fun onResume() {
        super.onResume()
        // Reselects the calculator tab each time the screen comes back to the foreground.
        navigation.selectedItemId = R.id.navigation_currency_calculator
        currencyViewModel.loadOldestUpdateFromDb()
        out_flag_image.highlight(200L, 30, 1)
        // Clearing focus here lets calcHomeAmount write into home_amount, because it skips writing
        // while that field has focus.
        out_amount.clearFocus()
        home_amount.clearFocus()

        // In the empty state, the subheading, rate text, old-data bubble and warning triangle are
        // hidden or blanked, and an error snackbar is shown instead.
        if (isEmptyState()) {
            subheading_layout.visibility = View.INVISIBLE
            showErrorSnackbar(getString(R.string.error_empty_state))
            old_data_explanation_bubble.visibility = View.GONE
            conversion_rate_info.text = ""
            old_data_warning_triangle.visibility = View.GONE

            showSoft(false)
        }

    }

    override fun onPause() {
        super.onPause()

        // Paired with the data request in onResume, so the view model is cleared each time the
        // screen is paused.
        currencyViewModel.clear()
    }


    internal fun enableReservations() {
        Timber.d("Enabling reservations")
        // Alpha 1 versus 0.2 is the only visual sign of the enabled state. isEnabled is what
        // actually blocks taps.
        reserve_button.alpha = 1F
        reserve_button.isEnabled = true
    }

    internal fun disableReservations() {
        Timber.d("Disabling reservations")

        reserve_button.isEnabled = false
        reserve_button.alpha = .2F
    }

    // -----  Keyboard magic ----------------------------------------------------

    internal fun hideHeadline() {
        heading.visibility = View.GONE
    }

    internal fun showHeadline() {
        heading.visibility = View.VISIBLE
    }

    internal fun hideSearch() {
        //TODO ANIMATE
        Timber.d("hideSearch")
        search_layout.visibility = View.GONE
        clear_search.visibility = View.GONE
        bottom_image.visibility = View.VISIBLE
        reserve_button_background.visibility = View.VISIBLE
    }

    internal fun showSearch() {
        //TODO ANIMATE
        Timber.d("showSearch")
        search_layout.visibility = View.VISIBLE
        clear_search.visibility = View.VISIBLE
        bottom_image.visibility = View.GONE
        reserve_button_background.visibility = View.GONE
    }

    // ------ Other layout stuff ----------------------------------------------

    private fun scaleBottomImage() {

        val sy: Float
        val sx: Float

        // Scales the image uniformly so its intrinsic width fills the screen width. For example, a
        // 540 px drawable on a 1080 px wide display gets factor 2 on both axes.
        val m = bottom_image.imageMatrix
        val iw = bottom_image.drawable.intrinsicWidth
        val sw = (resources.displayMetrics.widthPixels.toFloat())

        sy = sw / iw
        sx = sy

        m.postScale(sx, sy)
        bottom_image.imageMatrix = m
    }

    // ------------------------------------------------------------------------
    // ------ App logic -------------------------------------------------------

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Timber.d("onSaveInstanceState")
        // These keys must match the ones read in onRestoreInstanceState, or the restored values
        // fall back to null, false or MODE_SEARCH.
        outState.putInt("mode", this.mode)
        outState.putParcelable("currentCurrencyRate",currentCurrencyRate)
        outState.putParcelable("currentDestinationCurrency", currentDestinationCurrency)
        outState.putBoolean("directionSellForeign", directionSellForeign)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        Timber.d("onRestoreInstanceState")
        this.currentCurrencyRate = savedInstanceState?.getParcelable("currentCurrencyRate")
        this.currentDestinationCurrency = savedInstanceState?.getParcelable("currentDestinationCurrency")
        // The direction defaults to false when the key is absent, which means dividing in
        // calcOutAmount.
        this.directionSellForeign = savedInstanceState?.getBoolean("directionSellForeign", false)!!

        // The panes are filled from the restored values before setMode runs, so search mode is
        // applied on top of an already populated screen.
        populateHomeCurrency()
        populateOutCurrency()
        populateInfoPane()

        // If no mode was saved, getInt returns MODE_SEARCH and the screen reopens in search.
        setMode(savedInstanceState?.getInt("mode", MODE_SEARCH))
    }

    /**
     * Resets the stored destination, country and out currency selections to null.
     */
    internal fun clearCurrencyPrefs() {
        prefs.selectedDestinationName = null
        prefs.selectedCountry = null
        prefs.selectedOutCurrency = null
    }


    /**
     * Converts the home amount to the foreign amount and shows it with 2 decimals. With the
     * direction false, home 100 at rate 10 gives 100 / 10 = 10.00. With it true, the result is 100
     * * 10 = 1000.00.
     */
    private fun calcOutAmount(homeAmount: Double) {

        // get out amount based on selected (home) currency
        val outAmount: Double?

        if (currentCurrencyRate != null) {

            // A zero rate returns before dividing, so no infinite or NaN value reaches the field.
            if (currentCurrencyRate!!.rate == 0.0) {
                return
            }

            outAmount = if (directionSellForeign) {
                homeAmount * currentCurrencyRate!!.rate
            } else {
                homeAmount / currentCurrencyRate!!.rate
            }

            out_amount.setText(NumberFormatUtil.formatCurrency(outAmount, 2, this))

        }
    }

    /**
     * Does the reverse of calcOutAmount. With the direction false, out 10 at rate 10 gives 10 * 10
     * = 100.00. With it true, it gives 10 / 10 = 1.00.
     */
    private fun calcHomeAmount(outAmount: Double) {

        val homeAmount: Double?

        if (currentCurrencyRate != null) {
            if (currentCurrencyRate!!.rate == 0.0) {
                return
            }

            homeAmount = if (directionSellForeign) {
                outAmount / currentCurrencyRate!!.rate
            } else {
                outAmount * currentCurrencyRate!!.rate
            }

            Timber.d("calcHomeAmount: $homeAmount")
            // only change if home amount not focussed, otherwise we will change what the user is typing
            if (!home_amount.isFocused) {
                home_amount.setText(NumberFormatUtil.formatCurrency(homeAmount, 2, this))
            }
        }
    }

    /**
     * Apply the set quantity limits to a reservation and show warning (if needed)
     */
    private fun checkLimit() {
        // todo: Handle orders fully or partially outside of hours
        // todo: Handle special order threshold
        val reservationLimit = prefs.maxReservationValue
        // Requires maxOrderValue to be set before this runs. A null reservation limit leaves the
        // button and bubble as they were.
        val orderLimit = prefs.maxOrderValue!!

        if (reservationLimit == null) {
            // it's ok, we should be able to place a reservation
        } else {

            // An empty home field skips the check and keeps the previous button and bubble state.
            if (home_amount.text == null || home_amount.text?.length == 0) {
                return
            }

            val inputValue = NumberFormatUtil.parseToDouble(home_amount.text.toString(), this)

            // Block user from creating an order greater than the limit
            if (inputValue > reservationLimit && reservationLimit > -1F){
                disableReservations()
                limit_exceeded_explanation_bubble.text =
                    String.format(getString(R.string.limit_exceeded_reservation),
                        NumberFormatUtil.formatCurrency(reservationLimit, 0, this, true),
                        prefs.homeCurrency)

                limit_exceeded_explanation_bubble.visibility = View.VISIBLE

            } else if(orderLimit > -1F && orderLimit < inputValue && inputValue < reservationLimit) {
                // Show reservation fine, but no orders
            limit_exceeded_explanation_bubble.text =
                String.format(getString(R.string.limit_exceeded_order_but_not_reservation),
                    NumberFormatUtil.formatCurrency(orderLimit, 0, this, true),
                    prefs.homeCurrency,
                    NumberFormatUtil.formatCurrency(reservationLimit, 0, this, true),
                    prefs.homeCurrency
                )
            limit_exceeded_explanation_bubble.visibility = View.VISIBLE

                // Enable reservations again
                enableReservationsByDirection()

            } else {
                enableReservationsByDirection()
                limit_exceeded_explanation_bubble.visibility = View.GONE
            }



        }
    }


    /**
     * Scarce destination currencies get an availability check button. All other currencies, and a
     * null currency, get the reservation flow. The direction is applied last, so selling foreign
     * disables the button even within limits.
     */
    private fun enableReservationsByDirection() {
        //TODO switch this for non-reservation based currencies, and someday also for orders

        // todo: if currency supports reservations only   -> reservation
        //       if currency supports orders only         -> order
        //       if currency both                         -> prompt user

        // reset to pref reserve button text
        if (currentDestinationCurrency != null) {
            if (currentDestinationCurrency!!.isScarce) {
                reserve_button.text = getString(R.string.button_check_availability)
                reserve_button.setOnClickListener { alertScarcity() }
            } else {
                reserve_button.text = getString(R.string.button_reserve)
                reserve_button.setOnClickListener { beginReservationFlow() }
            }
        } else {
            reserve_button.text = getString(R.string.button_reserve)
            reserve_button.setOnClickListener { beginReservationFlow() }
        }

        if (directionSellForeign) {
            // TODO Set alert emoji  🚩alert on click listeners
            //TODO handle this later for swedish  -> other orders
            disableReservations()
        } else {
            enableReservations()
        }
    }

    private fun populateOutAmount() {
        // Does nothing until the home field has text, which avoids parsing an empty string.
        if (home_amount.text != null && home_amount.text?.length != 0) {
            val homeAmount: Double = NumberFormatUtil.parseToDouble(home_amount.text.toString(), this)
            calcOutAmount(homeAmount)
            setReservationsEnabledStatus()
        }

    }


    enum class EnumCurrencyMode {
        BUYING,         // Home -> Foreign
        SELLING,        // Foreign -> Home
        // TODO implement lock - once it's set, direction cannot change
    }



    // Nav Menu //////////////////////////////////////////////////////////////////////////////////


    /**
     * A callback method invoked when a menu item in the {@link PopupMenu} is
     * selected.
     *
     * Each branch's Boolean becomes the click result, including whatever loadDatabaseWithMockData
     * and loadRecycler return; unknown ids give false, leaving the click unconsumed.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // A null item matches no case and returns false. The other three ids return true, marking
        // the click as handled.
        return when (item?.getItemId()) {
            R.id.action_load_database -> DatabaseLoader.loadDatabaseWithMockData()
            R.id.action_reserve_currency -> beginReservationFlow()
            R.id.action_find_store -> startMaps()
            R.id.action_settings -> startSettings()
            R.id.action_show_currencies -> loadRecycler()
            R.id.menu_action_search -> {
                showSearch()
                setMode(MODE_SEARCH)
                return true
            }
            R.id.menu_action_select_currency -> {

                return true
            }
            R.id.menu_order_current_currency -> {
                // TODO if we can't do an order with current id, check if it supports reservations
                // then place an order

                return true
            }
            R.id.menu_reset_currency -> {

                return true
            }
            else -> false
        }
    }




    ///////////////////////////// Set app mode  ////////////////////////////////////////////////////////////////////

    /**
     * A null or unknown value is ignored, leaving the mode and the visible panes unchanged.
     */
    private fun setMode(aMode: Int?) {
        Timber.i("setMode($aMode)")
        if (aMode != null && (aMode == MODE_SEARCH || aMode == MODE_CALCULATE)) {
            mode = aMode
            if (mode == MODE_CALCULATE) {
                Timber.d("Setting MODE_CALCULATE")

                // Hide search
                search_results.visibility = View.GONE
                // Show calculator
                calculator.visibility = View.VISIBLE

                hideSearch()

            } else if (mode == MODE_SEARCH) {
                Timber.d("Setting MODE_SEARCH")
                // Search mode hides the headline, shows the search layout and focuses the search
                // input after storing the mode.
                hideHeadline()
                // Show search
                search_results.visibility = View.VISIBLE
                // Hide calculator
                calculator.visibility = View.GONE

                showSearch()
                search.requestFocus()

                showSoft(false)
            }
        }
    }

    /*
     * Drives a two-way currency calculator screen: a home-currency amount field and a
     * destination-currency amount field, each recomputing the other when the user types in it. Picking
     * a destination currency requests a fresh rate from the view model, fills both currency panes with
     * flags and names, writes the choice to prefs and logs it to Analytics. Text listeners act only
     * while their own field has focus, so a value written into the other field is not treated as user
     * input. Reservations stay disabled unless both fields hold text and checkLimit allows them.
     */

    /**
     * An empty field in either box always disables reservations; otherwise checkLimit makes the
     * final decision.
     */
    private fun setReservationsEnabledStatus() {
        if (home_amount.text.isNullOrEmpty() || out_amount.text.isNullOrEmpty()) {
            Timber.d("setReservationsEnabledStatus: One or two of the fields are empty. disabling reservations")
            disableReservations()
        } else {
            Timber.d("setReservationsEnabledStatus: both fields nonempty. enabling reservations")
            checkLimit()
        }
    }

    private fun setupCalculator() {
        // Taken from the default locale, so a locale whose separator is a comma lets users type
        // digits and commas. Grouping separators are rejected.
        val decimalSeparatorChar = DecimalFormatSymbols.getInstance().decimalSeparator
        home_amount.keyListener = DigitsKeyListener.getInstance("0123456789$decimalSeparatorChar")
        out_amount.keyListener = DigitsKeyListener.getInstance("0123456789$decimalSeparatorChar")

        // setup onclicklisteners for the own number fields so they get cleared when use wants to start
        // entering a new amount.
        out_amount.setOnClickListener {
            // Both fields are cleared together so that a stale converted amount never sits next to
            // an empty input.
            out_amount.text = null
            home_amount.text = null
            closeErrorBubbles()
            disableReservations()
        }
        home_amount.setOnClickListener {
            home_amount.text = null
            out_amount.text = null
            closeErrorBubbles()
            disableReservations()
        }

        // fill in the number fields
        out_amount.afterTextChanged(
                { aText ->
                    Timber.d("out_amount.afterTextChanged: $aText")

                    // Error bubbles close on every change, including changes made by code.
                    closeErrorBubbles()

                    // Calling checkLimit after calcHomeAmount matters if the calculation writes
                    // into home_amount. That field's listener is unfocused, so it calls
                    // disableReservations, and the later checkLimit still has the last word.
                    if (out_amount.isFocused and aText.isNotEmpty() and aText.isNotBlank()) {
                        val dAmount = NumberFormatUtil.parseToDouble(aText, this)
                        calcHomeAmount(dAmount)
                        checkLimit()
                    } else {
                        disableReservations()
                    }
                },
                {
                    // this happens only when there is a human change
                    if (out_amount.isFocused && !out_amount.text.isNullOrEmpty()) {
                        // The focus check skips changes made by code. Both amounts are parsed
                        // again from the fields so the log records the pair as displayed. A null
                        // homeCurrency throws here.
                        Analytics.logCurrencyConversion(prefs.homeCurrency!!,
                                NumberFormatUtil.parseToDouble(home_amount.text.toString(), this),
                                currentDestinationCurrency?.currencyCode,
                                NumberFormatUtil.parseToDouble(out_amount.text.toString(), this),
                                directionSellForeign)
                    }
                })

        home_amount.afterTextChanged(
                { aText ->
                    Timber.d("home_amount.afterTextChanged: $aText")
                    closeErrorBubbles()

                    // Mirror of the out_amount listener. Typing here computes the out amount, and
                    // the same focus rule keeps the two listeners from feeding each other.
                    if (home_amount.isFocused and aText.isNotEmpty() and aText.isNotBlank()) {
                        val dAmount = NumberFormatUtil.parseToDouble(aText, this)
                        calcOutAmount(dAmount)
                        checkLimit()
                    } else {
                        disableReservations()
                    }
                },
                {
                    if (home_amount.isFocused && !home_amount.text.isNullOrEmpty()) {
                        Analytics.logCurrencyConversion(prefs.homeCurrency!!,
                                NumberFormatUtil.parseToDouble(home_amount.text.toString(), this),
                                currentDestinationCurrency?.currencyCode,
                                NumberFormatUtil.parseToDouble(out_amount.text.toString(), this),
                                directionSellForeign)
                    }
                }
        )
    }


    private fun disableNumericInput() {
        home_amount.isEnabled = false
        out_amount.isEnabled = false
    }

    private fun enableNumericInput() {
        home_amount.isEnabled = true
        out_amount.isEnabled = true
    }

    /**
     * Order matters: the field is set first because getCurrencyRate and populateOutCurrency both
     * read it, and prefs are written only after the panes are filled.
     */
    private fun destinationCurrencyClicked(destinationCurrency: DestinationCurrency) {
        Timber.d("ViewDestinationCurrency clicked: $destinationCurrency")

        currentDestinationCurrency = destinationCurrency

        getCurrencyRate()

        hideKeyboard()
        setMode(MODE_CALCULATE)

        // focus out_amount while the panes are populated, then clear focus from both fields
        out_amount.requestFocus()
        populateHomeCurrency()
        populateOutCurrency()
        out_amount.clearFocus()
        home_amount.clearFocus()

        populateInfoPane()

        prefs.selectedOutCurrency = destinationCurrency.currencyCode
        prefs.selectedCountry = destinationCurrency.countryCode
        prefs.selectedDestinationName = destinationCurrency.destinationName
        Analytics.selectCurrency(destinationCurrency.currencyCode, destinationCurrency.countryCode, destinationCurrency.destinationName)

    }

    /**
     * The old rate is cleared before the request so it cannot be used for the new pair. For
     * example, with home SEK and destination EUR, selling foreign requests (market, "EUR", "SEK");
     * otherwise it requests (market, "SEK", "EUR").
     */
    private fun getCurrencyRate() {
        if (currentDestinationCurrency == null)
            return
        currentCurrencyRate = null
        if (directionSellForeign) {
            currencyViewModel.getCurrencyRate(prefs.market!!, currentDestinationCurrency!!.currencyCode, prefs.homeCurrency!!)
        } else {
            currencyViewModel.getCurrencyRate(prefs.market!!, prefs.homeCurrency!!, currentDestinationCurrency!!.currencyCode)
        }
    }

    private fun populateHomeCurrency() {
        val flag: Drawable?
        val secondaryFlag: Drawable?
        if ("fi".equals(prefs.homeFlag)) {
            flag = ImageUtil.getFlag(this, "eu")
            secondaryFlag = ImageUtil.getFlag(this, "fi")
        } else {
            flag = ImageUtil.getFlag(this, prefs.homeFlag)
            secondaryFlag = null
        }
        home_flag_image.setImageDrawable(flag)
        home_small_flag_image.setImageDrawable(secondaryFlag)
        home_info_currency_code.text = prefs.homeCurrency
        home_info_destination_name.text = prefs.homeCountryName
    }

    private fun populateOutCurrency() {

        var secondaryFlag: Drawable? = null
        currentDestinationCurrency?.let {
            // A second, small flag appears only when the country flag code differs from the
            // currency flag code and countryCode is non-empty. A matching flag code therefore
            // shows just the currency flag.
            if (it.countryFlagCode == currentDestinationCurrency?.currencyFlagCode) {
                secondaryFlag = null
            } else {
                if (currentDestinationCurrency?.countryCode.isNullOrEmpty()) {
                    secondaryFlag = null
                } else {
                    secondaryFlag = ImageUtil.getFlag(this, currentDestinationCurrency?.countryFlagCode)
                }
            }

            val flag = ImageUtil.getFlag(this, currentDestinationCurrency?.currencyFlagCode)
            out_flag_image.setImageDrawable(flag)
            out_small_flag_image.setImageDrawable(secondaryFlag)
            out_info_currency_code.text = currentDestinationCurrency?.currencyCode
            // Interpolating a null countryName would produce the text "null"; the check below
            // replaces the whole label with currencyName whenever countryName is null or empty.
            out_info_destination_name.text = "${currentDestinationCurrency?.countryName} ${currentDestinationCurrency?.destinationName}"
            if (currentDestinationCurrency?.countryName.isNullOrEmpty()) {
                out_info_destination_name.text = currentDestinationCurrency?.currencyName
            }
        }
    }

    /*
     * Shows the current exchange rate as a "N units = X units" line and, on displays big enough, a
     * four-truths section of café, taxi, restaurant and drink price ranges converted into the home
     * currency. populateInfoPane is the entry point: it writes the rate line and then starts
     * fetchPrimaryCurrency. That call finds the destination's currency code, either directly or from
     * the database's primary currency for the country. fetchPrimaryCurrencyRate then loads that rate
     * off the main thread and hands it to populateSOFT on the main thread. The methods share the
     * current rate, the destination, the direction flag and mode, and every subscription is added to
     * compositeDisposable.
     */

    /** True while the code is in the middle of reversing the direction;
     * populateInfoPane() then leaves the subheading alone.
     */
    private var switchingDirection: Boolean = false

    /**
     * With a rate, the loop finds the smallest power of ten (1, 10, 100, ...) whose converted
     * amount is at least 1. For example, buying at rate 0.09 gives 0.09, then 0.9, then 9, so the
     * line shows 100 against 9.0000. Selling at rate 10 divides instead: 1/10 = 0.1, then 10/10 =
     * 1, so it stops at 10.
     */
    private fun populateInfoPane() {
        if (currentCurrencyRate != null) {
            var stepping = 0.1F
            // The rate is read once and used on every pass of the loop.
            val rate = currentCurrencyRate!!.rate
            val subheadingLayout = findViewById<RelativeLayout>(R.id.subheading_layout)
            subheadingLayout.visibility = View.VISIBLE
            // Grow the base amount tenfold until the converted amount reaches at least 1
            var quantity: Double
            // stepping starts at 0.1 so that the first multiplication gives 1. Each pass
            // overwrites the label, so only the last pass's text stays visible.
            do {
                stepping *= 10.0F
                val conversionInfo = if (directionSellForeign) {
                    quantity = stepping / rate
                    String.format(
                        getString(R.string.currency_sell_rate_text),
                        stepping.toInt().toString(), currentCurrencyRate!!.sourceCurrencyCode,
                        "%.4f".format(quantity),
                        currentCurrencyRate!!.targetCurrencyCode)
                } else {
                    quantity = stepping * rate
                    String.format(getString(R.string.currency_buy_rate_text),
                        stepping.toInt().toString(), currentCurrencyRate!!.targetCurrencyCode,
                        "%.4f".format(quantity),
                        currentCurrencyRate!!.sourceCurrencyCode)
                }

                findViewById<TextView>(R.id.conversion_rate_info).text = conversionInfo
            } while (quantity < 1)
            // During a direction reversal, the subheading is left as it is and only the rate line
            // is rewritten.
            if (!switchingDirection) {
                populateSubheading()
            }
            // The four-truths values arrive later through asynchronous callbacks, after this
            // method has returned.
            fetchPrimaryCurrency()
        } else {
            // Without a rate, the output amount is cleared and both the subheading and the
            // four-truths section are hidden.
            val rateInfoLabel = findViewById<TextView>(R.id.conversion_rate_info)
            rateInfoLabel.text = getString(R.string.currency_rate_missing)
            val dstAmountEdit = findViewById<TextInputEditText>(R.id.out_amount)
            dstAmountEdit.setText(null)
            val subheadingLayout = findViewById<RelativeLayout>(R.id.subheading_layout)
            subheadingLayout.visibility = View.INVISIBLE
            showSoft(false)
        }

        // Show the "warning" triangle if the rate is "old", and hide its
        // explanation bubble.
        val warningTri = findViewById<ImageView>(R.id.old_data_warning_triangle)
        // This is checked in both branches, so the triangle tracks the age of the data even when
        // no rate is loaded.
        warningTri.visibility = if (currencyIsOld()) View.VISIBLE else View.GONE
        val explanationBubble = findViewById<TextView>(R.id.old_data_explanation_bubble)
        explanationBubble.visibility = View.GONE
    }

    /** Without a country code, fetch the exchange rate for the destination's
     * own currency. Otherwise fetch the record(s) for the country's primary
     * currency, then fetch the exchange rate for that one.
     */
    private fun fetchPrimaryCurrency() {
        // A null or empty country code skips the database lookup and fetches the rate for the
        // destination's own currency code, then returns early.
        val ds = when {
            currentDestinationCurrency?.countryCode.isNullOrEmpty() -> {
                fetchPrimaryCurrencyRate(currentDestinationCurrency?.currencyCode!!)
                return
            }
            else -> {
                Timber.d(
                    "fetchPrimaryCurrency: " +
                    "Looking for primary currency for country code ${currentDestinationCurrency?.countryCode}"
                )
                // If database is null, ds stays null and the !! on the next step throws.
                ForexBankApplication.database?.destinationCurrencyDao()
                    ?.getPrimaryCurrencyForCountry(currentDestinationCurrency?.countryCode!!, true)
            }
        }
        // The query runs on the io scheduler and results are observed on the main thread, so the
        // callbacks may update views directly.
        val disp = ds!!.toObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { dests: List<DestinationCurrency> ->
                    Timber.d("fetchPrimaryCurrency: Got ${dests.size} records")
                    // Only the first matching record is used. An empty result leaves the
                    // four-truths section as it was.
                    if (dests.size > 0) {
                        val dest = dests[0]
                        fetchPrimaryCurrencyRate(dest.currencyCode)
                        Timber.d("fetchPrimaryCurrency: Using $dest")
                    }
                },
                { e: Throwable ->
                    Timber.e(e, "Could not get primary currency for ${currentDestinationCurrency?.countryCode}")
                }
            )
        // The subscription is collected with the activity's others, so they can all be disposed
        // together.
        disp.addTo(compositeDisposable)
    }

    /** Second step of Four Truths - we have a currency code from DestinationCurrency;
     * now get currency rate and populate the four truths with converted prices.
     */
    private fun fetchPrimaryCurrencyRate(currencyCode: String) {
        // The rate is looked up by the pair (home currency, destination currency), and
        // prefs.homeCurrency must be non-null here.
        val ds = ForexBankApplication.database?.currencyRateDao()
            ?.getCurrencyRateByPrimaryKey(prefs.homeCurrency!!, currencyCode)
        val disp = ds!!.toObservable()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { cur: CurrencyRate ->
                    val rate = cur.rate
                    Timber.d("Got primary currency rate: $rate")
                    // The fetched rate is used as a multiplier that converts destination prices
                    // into home-currency amounts.
                    populateSOFT(rate)
                },
                { e: Throwable ->
                    Timber.e(e, "Could not get primary currency rate")
                }
            )
        disp.addTo(compositeDisposable)
    }

    /**
     * We have the exchange rate. Fill in the four-truths conversion fields.
     */
    private fun populateSOFT(inRate: Double) {
        // If the destination has no four-truths data, the section is hidden.
        if (hasFourTruthsData()) {
            // How many decimal digits to show for the home currency
            val numFractionDigits = if (prefs.homeCurrency.equals("EUR")) 2 else 0

            // Calculate the values decently
            val fRestMin = softRound(currentDestinationCurrency?.restaurantMin!! * inRate)
            val sRestMin = NumberFormatUtil.formatCurrency(
                fRestMin, numFractionDigits,
                this, true)
            val fRestMax = softRound(currentDestinationCurrency?.restaurantMax!! * inRate)
            val sRestMax = NumberFormatUtil.formatCurrency(
                fRestMax, numFractionDigits,
                this, true)
            val fTaxiMin = softRound(currentDestinationCurrency?.taxiMin!! * inRate)
            val sTaxiMin = NumberFormatUtil.formatCurrency(
                fTaxiMin, numFractionDigits,
                this, true)
            val fTaxiMax = softRound(currentDestinationCurrency?.taxiMax!! * inRate)
            val sTaxiMax = NumberFormatUtil.formatCurrency(
                fTaxiMax, numFractionDigits,
                this, true)
            val fDrinkMin = softRound(currentDestinationCurrency?.drinkMin!! * inRate)
            val sDrinkMin = NumberFormatUtil.formatCurrency(
                fDrinkMin, numFractionDigits,
                this, true)
            val fDrinkMax = softRound(currentDestinationCurrency?.drinkMax!! * inRate)
            val sDrinkMax = NumberFormatUtil.formatCurrency(
                fDrinkMax, numFractionDigits,
                this, true)
            val fcafeMin = softRound(currentDestinationCurrency?.cafeMin!! * inRate)
            val sCafeMin = NumberFormatUtil.formatCurrency(
                fcafeMin, numFractionDigits,
                this, true)
            val fcafeMax = softRound(currentDestinationCurrency?.cafeMax!! * inRate)
            val sCafeMax = NumberFormatUtil.formatCurrency(
                fcafeMax, numFractionDigits,
                this, true)
            // Put the strings in the output fields
            val homeCurrency = prefs.homeCurrency!!
            // The heading names the destination country, and all four price lines share one format
            // of min, max and home currency code.
            findViewById<TextView>(R.id.fourtruths_heading).text =
                String.format(getString(R.string.label_soft_heading), currentDestinationCurrency?.countryName)
            findViewById<TextView>(R.id.soft_cafe_price).text =
                String.format(getString(R.string.format_soft_price),
                    sCafeMin, sCafeMax, homeCurrency)
            findViewById<TextView>(R.id.soft_taxi_price).text =
                String.format(getString(R.string.format_soft_price),
                    sTaxiMin, sTaxiMax, homeCurrency)
            findViewById<TextView>(R.id.soft_restaurant_price).text =
                String.format(getString(R.string.format_soft_price),
                    sRestMin, sRestMax, homeCurrency)
            findViewById<TextView>(R.id.soft_drink_price).text =
                String.format(getString(R.string.format_soft_price),
                    sDrinkMin, sDrinkMax, homeCurrency)
            // The section is only shown in calculate mode.
            if (mode == MODE_CALCULATE) {
                showSoft(true)
            }
        } else {
            // No four-truths data for this destination.
            showSoft(false)
        }
    }

    /**
     * Round the values nicely.
     * When the home currency is EUR, round to the nearest 0.5.
     * Otherwise round to the nearest 5.
     */
    private fun softRound(value: Double): Float {
        // Calling equals on a null home currency returns false, so a null falls through to step 5.
        return if (prefs.homeCurrency.equals("EUR")) {
            NumberFormatUtil.roundToNearest(value, 0.5F)
        } else
            NumberFormatUtil.roundToNearest(value, 5.0F)
    }

    /** Show the Four Truths Section, or not. It only fits on a big display.
     * @param visibility Boolean: true shows it if the display is big enough, false hides it.
     */
    private fun showSoft(visibility: Boolean) {
        // Both the request to show and a big enough display are needed; if either is missing, the
        // else branch hides the section.
        if (visibility && isBigEnough(this)) {
            val fourTruthsHeading = findViewById<TextView>(R.id.fourtruths_heading)
            fourTruthsHeading.setVisibility(View.VISIBLE)
            val truths = findViewById<ConstraintLayout>(R.id.fourtruths_layout)
            truths.setVisibility(View.VISIBLE)
        } else {
            // INVISIBLE keeps the views' layout space, so hiding them does not shift the
            // surrounding layout.
            findViewById<TextView>(R.id.fourtruths_heading).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.fourtruths_layout).visibility = View.INVISIBLE
        }
    }

    /*
     * Shows a currency pair's buy/sell subheading and a direction arrow, animates both when the
     * direction flips, and asks CurrencyViewModel for search results, popular currencies or one
     * destination currency. The shared state is currentCurrencyRate, currentDestinationCurrency and
     * directionSellForeign, which the populate and animate methods read to pick formats and currency
     * codes, so they must be set before those methods run. Both text animations end by setting
     * switchingDirection to false, and animateArrow re-adds a movable arrow to animation_frame on
     * every call. Stored preferences drive every view-model query, and a search or popular list puts
     * the screen into MODE_SEARCH.
     */

    /**
     * Shared length for every fade and arrow slide; animateTextSwitch runs it twice (out, then
     * back in), so that switch takes 600 ms.
     */
    private val ANIMATION_MILLIS: Long = 300L
    /**
     * Screen bounds of the fixed arrow and its copy, measured in animateArrow and read with !!
     * right after being set there.
     */
    private var oldRect: RectF? = null
    private var newRect: RectF? = null

    /**
     * Returns whether the currently showing destination has all of its min and max price values
     */
    private fun hasFourTruthsData() =
        currentDestinationCurrency?.let {
            // Returns false when no destination is loaded; otherwise all eight restaurant, taxi,
            // drink and cafe bounds must be non-null, so one missing value makes the whole result
            // false.
            it.restaurantMin != null &&
                    it.restaurantMax != null &&
                    it.taxiMin != null &&
                    it.taxiMax != null &&
                    it.drinkMin != null &&
                    it.drinkMax != null &&
                    it.cafeMin != null &&
                    it.cafeMax != null
        } ?: false



    /**
     * Prints currency info into textboxes.
     */
    private fun populateSubheading() {

        // With no rate, only the two upper texts are cleared; the copy texts and the layout's
        // visibility keep whatever they had.
        if (currentCurrencyRate != null) {
            var candidate1Format = ""
            var candidate2Format = ""

            // The upper line and the copy line always get opposite formats, so one reads as the
            // buy side and the other as the sell side.
            if (directionSellForeign) {
                candidate1Format = getString(R.string.subheading_sell)
                candidate2Format = getString(R.string.subheading_buy)
            } else {
                candidate1Format = getString(R.string.subheading_buy)
                candidate2Format = getString(R.string.subheading_sell)
            }

            // Upper text
            subheading_part1.text = String.format(candidate1Format, currentCurrencyRate!!.sourceCurrencyCode)
            // Upper line is the formatted source code followed by the target code; the copy below
            // uses the same pattern with the two codes swapped.
            subheading_part2.text = currentCurrencyRate!!.targetCurrencyCode

            // Lower text (copy)
            subheading_part1_copy.text = String.format(candidate2Format, currentCurrencyRate!!.targetCurrencyCode)
            subheading_part2_copy.text = currentCurrencyRate!!.sourceCurrencyCode
            subheading_layout.visibility = View.VISIBLE
        } else {
            subheading_part1.text = null
            subheading_part2.text = null
        }
    }

    private fun animateTextSwitch() {
        // Fades from fully shown to fully hidden; with repeatCount 1 in REVERSE mode it then plays
        // back from hidden to shown.
        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = ANIMATION_MILLIS.toLong()
        anim.repeatCount = 1
        anim.repeatMode = Animation.REVERSE
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            // The repeat fires at the point where the text is fully transparent, so the new
            // wording is swapped in while nothing is visible.
            override fun onAnimationRepeat(animation: Animation?) {
                populateSubheading()
            }

            // Runs once, after the fade back in, which ends the direction switch.
            override fun onAnimationEnd(animation: Animation?) {
                switchingDirection = false
            }
        })
        // Both views share one Animation object, so they fade in step and the listener runs for
        // that single animation.
        subheading_part1.startAnimation(anim)
        subheading_part2.startAnimation(anim)
    }

    /**
     * Animates a switch of the subheading between sell and buy.
     */
    private fun fadeInTextSwitch() {

        // If we don't have a data object, we're finished
        if (currentCurrencyRate == null) {
            // Nothing is changed without a rate, and switchingDirection is not set back to false in
            // that case.
            return
        }

        // Hide the texts before repopulating them
        subheading_part1.alpha = 0.0f
        // Setting alpha to 0 at once hides the old wording before the texts are replaced, so only
        // the fade in is visible.
        subheading_part2.alpha = 0.0f

        var candidate1Format = ""
        var candidate2Format = ""

        // When directionSellForeign is false the upper line takes the sell format with the target
        // code, and the copy gets the buy format with the source code.
        if (directionSellForeign == false) {
            candidate1Format = getString(R.string.subheading_sell)
            candidate2Format = getString(R.string.subheading_buy)
        } else {
            candidate1Format = getString(R.string.subheading_buy)
            candidate2Format = getString(R.string.subheading_sell)
        }

        // Populate with current data
        subheading_part1.text = String.format(candidate1Format, currentCurrencyRate!!.targetCurrencyCode)
        subheading_part2.text = currentCurrencyRate!!.sourceCurrencyCode

        // Copy layout
        subheading_part1_copy.text = String.format(candidate2Format, currentCurrencyRate!!.sourceCurrencyCode)
        subheading_part2_copy.text = currentCurrencyRate!!.targetCurrencyCode

        // Fade back in
        subheading_part1.animate().alpha(1.0f).setDuration(ANIMATION_MILLIS.toLong()).setListener(null).start()
        // Only part2 carries a listener, so the switch ends once, when its 300 ms fade finishes;
        // part1 has its listener cleared with null.
        subheading_part2.animate().alpha(1.0f).setDuration(ANIMATION_MILLIS.toLong()).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) { switchingDirection = false }
            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationRepeat(animation: Animator?) {}
        }).start()
    }

    private fun animateArrow() {

        // Find values to animate between
        oldRect = calculateRectOnScreen(right_arrow)
        // Example: right_arrow at left 40 and its copy at left 240 give dist 200, so the movable
        // arrow slides from 40 to 240, or by -200 when selling foreign.
        newRect = calculateRectOnScreen(right_arrow_copy)

        val dist = abs(oldRect!!.left - newRect!!.left)
        Timber.d("animateArrow: oldRect = $oldRect, newRect = $newRect, dist = $dist")

        // Hide the arrow that will be animated
        right_arrow.visibility = View.INVISIBLE

        Timber.d("animateArrow: directionSellForeign = $directionSellForeign")

        // Clean up in case a previous animation did not exit properly
        animation_frame.removeView(right_arrow_movable)

        // Start the animation
        if (directionSellForeign == false) {

            // Insert a new movable arrow
            right_arrow_movable.marginPx(oldRect!!.left)
            // removeView runs first because addView on a view that already has a parent throws,
            // which would happen if a previous run left the arrow attached.
            animation_frame.addView(right_arrow_movable)

            // Animate it
            right_arrow_movable.animate()
                .translationXBy(dist)
                .alpha(1.0f)
                .setDuration(ANIMATION_MILLIS.toLong())
                .setListener(object : Animator.AnimatorListener {
                // Rects are measured again as the slide begins, and the movable arrow only becomes
                // visible now, after its margin is set.
                override fun onAnimationStart(animation: Animator?) {
                    oldRect = calculateRectOnScreen(right_arrow)
                    newRect = calculateRectOnScreen(right_arrow_copy)
                    right_arrow_movable.visibility = View.VISIBLE
                }

                // The fixed arrow hidden before the slide is shown again, and the movable one is
                // hidden, so exactly one arrow stays visible.
                override fun onAnimationEnd(animation: Animator?) {

                    // Show original/copy
                    right_arrow.visibility = View.VISIBLE

                    // Hide movable arrow
                    right_arrow_movable.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator?) { }
                override fun onAnimationRepeat(animation: Animator?) { }
            }).start()

        } else {

            // Insert a new movable arrow
            right_arrow_movable.marginPx(oldRect!!.left)
            // Same as the other branch except the translation is negative, moving the arrow
            // leftwards by the same distance.
            animation_frame.addView(right_arrow_movable)

            // Animate it
            right_arrow_movable.animate()
                .translationXBy(-dist)
                .alpha(1.0f)
                .setDuration(ANIMATION_MILLIS.toLong())
                .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                    oldRect = calculateRectOnScreen(right_arrow)
                    newRect = calculateRectOnScreen(right_arrow_copy)
                    right_arrow_movable.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator?) {

                    // Show original/copy
                    right_arrow.visibility = View.VISIBLE

                    // Hide movable arrow
                    right_arrow_movable.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator?) { }
                override fun onAnimationRepeat(animation: Animator?) { }
            }).start()
        }
    }

    private fun currencyIsOld(): Boolean {
        Timber.d("Oldest rate in DB: ${currencyViewModel.getOldestUpdateFromDb()} ${Date(currencyViewModel.getOldestUpdateFromDb())}")
        // 72 * 3600 * 1000L is 259,200,000 ms, so data counts as old when its oldest update is
        // more than 72 hours before now.
        return currencyViewModel.getOldestUpdateFromDb() < System.currentTimeMillis() - 72 * 3600 * 1000L
    }

    private fun searchCurrencies(searchString: String) {

        if (searchString.length > 0) {

            // The term is wrapped in % on both sides before being passed on, e.g. "eur" is sent as
            // "%eur%"; the label shows the term unwrapped.
            val wildcardedSearchString = "%$searchString%"
            currencyViewModel.searchCurrencies(language = prefs.language!!,
                context = this, searchString = wildcardedSearchString)

            val headingFormat = getText(R.string.search_results_heading).toString()
            search_results_label.text = String.format(headingFormat, searchString)

        } else {

            // Show popular currencies instead, do it localized and personalized
            getPopularCurrencies(homeCurrency = prefs.homeCurrency!!)
        }

        // Runs on both branches, after the query is started, so either result list is shown with
        // the saved currency choice cleared.
        clearCurrencyPrefs()
        setMode(MODE_SEARCH)
    }

    private fun getPopularCurrencies(homeCurrency: String) {
        currencyViewModel.getPopularCurrencies(language = prefs.language!!,
            context = this, homeCurrency = homeCurrency)
        // Clearing the label removes any previous search heading, since this list is not a search
        // result.
        setMode(MODE_SEARCH)
        search_results_label.text = null
    }

    private fun getSingleCurrency() {

        // If no currency is selected, pick a default
        val selectedOutCurrency = prefs.selectedOutCurrency
        // Defaults are set up if any one of the three keys is missing; an empty out currency
        // counts as missing too.
        if (selectedOutCurrency.isNullOrEmpty() || prefs.selectedCountry == null || prefs.selectedDestinationName == null) {
            LocaleUtil.initOutCurrencyPrefs()
        }

        // The prefs are read again after any default set-up, and each !! throws if its value is
        // still null.
        currencyViewModel.getDestinationCurrencyByPrimaryKey(
            currency_code = prefs.selectedOutCurrency!!,
            country_code = prefs.selectedCountry!!,
            destination_name = prefs.selectedDestinationName!!
        )
    }

    /*
     * Runs the main currency screen, which switches between a search mode and a calculate mode, closes
     * explanation bubbles on back presses and touches, and sends menu choices to maps, settings, mock
     * data loading, the currency list or a reservation. A reservation is a chain of steps:
     * beginReservationFlow checks the input, disables the reserve button and fetches an exchange rate
     * on the io scheduler. fetchGDPRUrl then fetches content for the stored market and language, saves
     * its link in prefs and calls startReservation. Both subscriptions go into compositeDisposable,
     * and every success or error path hides the progress snackbar and re-enables the button. refreshUI
     * chooses what to load by mode, then repopulates the home, out and info panes.
     */

    /**
     * In search mode, back only returns to calculate mode. Otherwise it closes one visible bubble
     * per press, in the order old-data, limit-exceeded, home-currency-fixed, and the default back
     * runs only when none are showing.
     */
    override fun onBackPressed() {
        if (mode == MODE_SEARCH) {
            setMode(MODE_CALCULATE)
        } else {
            if (old_data_explanation_bubble.visibility == View.VISIBLE) {
                old_data_explanation_bubble.visibility = View.GONE
            } else if (limit_exceeded_explanation_bubble.visibility == View.VISIBLE) {
                limit_exceeded_explanation_bubble.visibility = View.GONE
            } else if (home_currency_fixed_bubble.visibility == View.VISIBLE) {
                home_currency_fixed_bubble.visibility = View.GONE
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Uses the same order as onBackPressed and hides at most one bubble per call, so three open
     * bubbles need three calls.
     */
    private fun closeErrorBubbles() {
        if (old_data_explanation_bubble.visibility == View.VISIBLE) {
            old_data_explanation_bubble.visibility = View.GONE
        } else if (limit_exceeded_explanation_bubble.visibility == View.VISIBLE) {
            limit_exceeded_explanation_bubble.visibility = View.GONE
        } else if (home_currency_fixed_bubble.visibility == View.VISIBLE) {
            home_currency_fixed_bubble.visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        // Returning true lets the inflated menu be shown.
        return true
    }

    /**
     * The popup inflates the same menu as the action bar, but its clicks go to onMenuItemClick
     * rather than onOptionsItemSelected.
     */
    fun showPopup(v: View) {
        val popup = PopupMenu(this, v)
        popup.setOnMenuItemClickListener(this)
        popup.inflate(R.menu.menu_main)
        popup.show()
    }

    /**
     * A startMillis of 0 means no tap window has started yet; count is the number of taps inside
     * the current window.
     */
    private var startMillis: Long = 0
    private var count: Int = 0

    // Counts taps that come within three seconds of the first one
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every touch event, including down and move, closes a bubble before the tap counting
        // runs.
        closeErrorBubbles()
        if (event.action == MotionEvent.ACTION_UP) {
            // get system current milliseconds
            val time = System.currentTimeMillis()
            // if it is the first time, or if it has been more than 3 seconds since the first tap
            // ( so it is like a new try), we reset everything
            if (startMillis == 0L || time - startMillis > 3000) {
                // Example: a first tap at 1000 ms sets count 1, a tap at 2500 ms makes it 2, and a
                // tap at 4100 ms is 3100 ms after the start, so it opens a new window with count
                // 1.
                startMillis = time
                count = 1
            } else { // it is not the first, and it has been less than 3 seconds since the first
                count++
            }

            // Only ACTION_UP is consumed; other actions return false.
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        // Unlike the popup, settings returns true without opening SettingsActivity, and
        // reservation or find-store ids fall through to super.
        return when (id) {

            R.id.action_settings -> true

            R.id.action_show_currencies -> loadRecycler()

            R.id.action_load_database -> DatabaseLoader.loadDatabaseWithMockData()

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun refreshUI() {
        if (mode == MODE_SEARCH) {
            // The search runs only when the field is focused and holds at least two characters, so
            // "a" falls through to popular currencies and "ab" is searched.
            if (search.isFocused && search.text?.length != null && search.text?.length ?: 0 > 1) {
                searchCurrencies(search.text.toString())
                populateHomeCurrency()
                populateOutCurrency()
                populateInfoPane()
                return
            }
            // Throws if no home currency is stored in prefs.
            getPopularCurrencies(prefs.homeCurrency ?: throw NullPointerException())
        } else {
            // In calculate mode, only the single selected currency is loaded.
            getSingleCurrency()
        }
        populateHomeCurrency()
        populateOutCurrency()
        populateInfoPane()
    }

    /**
     * A negative request code means Android delivers no result back, so this behaves like
     * startActivity.
     */
    private fun startMaps(): Boolean {
        val intent = Intent(this, MapsActivity::class.java)

        // From Jelly Bean on, the overload taking an options Bundle is used, here with null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.startActivityForResult(intent, -1, null)
        } else {
            this.startActivityForResult(intent, -1)
        }
        return true
    }

    private fun startSettings(): Boolean {
        val intent = Intent(this, SettingsActivity::class.java)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.startActivityForResult(intent, -1, null)
        } else {
            this.startActivityForResult(intent, -1)
        }
        return true
    }

    /**
     * Builds a two-choice dialog: the primary callback opens the store map, and the secondary one
     * switches to search mode, loads sellable currencies, focuses the search field and hides the
     * error snackbar.
     */
    private fun alertScarcity() {
        val ft = this.supportFragmentManager.beginTransaction()

        val dialog = ForexDialogFragment.newInstance(
                {
                    // open the store map
                    val intent = Intent(this, MapsActivity::class.java)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        this.startActivityForResult(intent, -1, null)
                    } else {
                        this.startActivityForResult(intent, -1)
                    }

                }, {
            // look at other currencies instead
            this.setMode(MODE_SEARCH)
            this.fetchSellableCurrencies()
            this.search.requestFocus()
            hideErrorSnackbar()
        })

        dialog.hasCloseButton = true
        dialog.isErrorColored = false
        dialog.primaryText = getString(R.string.title_scarce_currency)
        dialog.primaryButtonText = getString(R.string.button_scarce_currency_positive)
        // The dialog cannot be cancelled by tapping outside it; the close button or one of its
        // choices dismisses it.
        dialog.setCancelable(false)
        dialog.secondaryText = getString(R.string.text_scarce_currency)
        dialog.secondaryButtonText = getString(R.string.button_scarce_currency_negative)

        // Adding the transaction to the back stack lets back remove the dialog.
        ft.addToBackStack(null)
        dialog.show(ft, "dialog")
    }

    /**
     * Returns true on every path, so the menu click always counts as handled.
     */
    private fun beginReservationFlow() : Boolean {

        if (currentDestinationCurrency == null)
            return true

        // With no out amount, an error is shown and no request is made.
        if (out_amount.text.isNullOrEmpty()) {
            showErrorSnackbar(getString(R.string.error_no_out_amount))
            return true
        }

        // The button stays disabled until one of the two request chains ends in success or error.
        reserve_button.isEnabled = false
        showProgressSnackbar(getString(R.string.message_fetching_rate))

        // The home amount is parsed as a double and sent as it is, so 150.75 is sent as 150.75. A
        // missing currentCurrencyRate throws here, before anything is subscribed.
        val rateObservable = CurrencyRepository.fetchExchangeRate(currentCurrencyRate?.rate_id ?: throw NullPointerException(), NumberFormatUtil.parseToDouble(home_amount.text.toString(), this))

        rateObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ rate ->
                    Timber.d("Got echange rate: $rate")
                    fetchGDPRUrl(rate)
                },
                        { error ->
                            Timber.e(error, "Could not get estimate from backend")
                            hideProgressSnackbar()
                            showErrorSnackbar(getString(R.string.error_starting_reservation))
                            reserve_button.isEnabled = true
                        })
                .addTo(compositeDisposable)

        Analytics.logReservationFunnelStart(
                prefs.homeCurrency ?: throw NullPointerException(),
                NumberFormatUtil.parseToDouble(home_amount.text.toString(), this),
                currentCurrencyRate!!.targetCurrencyCode,
                NumberFormatUtil.parseToDouble(out_amount.text.toString(), this))

        return true
    }

    /**
     * The market and language must both be set in prefs, or this throws before the request is
     * made.
     */
    private fun fetchGDPRUrl(rate : ExchangeRate) {
        val contentObservable = CurrencyRepository.fetchContent(prefs.market ?: throw NullPointerException(), prefs.language ?: throw NullPointerException())
        contentObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ content: CurrencyContent ->
                    Timber.d("Got content: $content")
                    // When the content has no link, the previously stored URL is kept.
                    prefs.gdprUrl = content.gdprLink?.url ?: prefs.gdprUrl
                    Timber.d("Wrote prefs.gdprurl: ${content.gdprLink?.url}")
                    hideProgressSnackbar()
                    // The reservation starts only after the content is stored, so startReservation
                    // can read the updated gdprUrl.
                    startReservation(rate)
                    reserve_button.isEnabled = true
                },
                        { error ->
                            Timber.e(error, "Could not get content from backend")
                            hideProgressSnackbar()
                            showErrorSnackbar(getString(R.string.error_starting_reservation))
                            reserve_button.isEnabled = true
                        })
                .addTo(compositeDisposable)
    }

    /*
     * Shows a searchable, sectioned list of destination currencies, an exchange calculator and a way
     * to reserve a calculated amount. Currencies come from currencyViewModel.loadAllCurrencies and are
     * grouped by setupSectionedAdapter into a popular section followed by letter sections, and clicks
     * go to destinationCurrencyClicked. setMode switches between the list and the calculator panes.
     * switchDirection animates the home and foreign panes trading places, flips directionSellForeign
     * and then requests a new rate. startReservation reads a rate's rounded amounts and sends a
     * one-item shopping cart to CurrencyReservationActivity, so currentDestinationCurrency must be set
     * before it runs.
     */

    /**
     * Counts shakes of the fixed home currency: the first shake only animates, the second also
     * shows the bubble and resets the count to zero.
     */
    private var homeCurrencyChangeBounced = 0


    private fun startReservation(exchangeRate: ExchangeRate) {
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val jsonAdapter = moshi.adapter(CalculatedRoundedAmountMeta::class.java)

        @Suppress("UNCHECKED_CAST")
        val meta = (exchangeRate.meta as JsonBuffer<CalculatedRoundedAmountMeta>).get(jsonAdapter)
        val sourceAmount = meta.resultingSourceCurrencyAmount
        val targetAmount = meta.resultingTargetCurrencyAmount
        // With no stored limit, 50000 is used.
        val maxReservationValue = prefs.maxReservationValue ?: 50000f
        // If either rounded amount is missing, nothing happens and no message is shown.
        if (sourceAmount != null && targetAmount != null) {
            // Validate amounts
            if (sourceAmount > maxReservationValue && maxReservationValue > -1) {
                // For example, with a limit of 50000 and a source amount of 60000 the error shows
                // the limit formatted with zero decimals and no reservation is made; a limit below
                // -1 or equal to it skips the check.
                var message = getString(R.string.error_limit_exeeded_when_recalculated)
                message = String.format(message, NumberFormatUtil.formatCurrency(maxReservationValue, 0, this))
                showErrorSnackbar(message)
            } else {

                // The cart is priced in the stored home currency and holds exactly one item, the
                // reservation built below.
                val shoppingCart = CurrencyShoppingCart(prefs.homeCurrency!!)

                val reservation = OrderItem(
                        exchangeRate.id,
                        exchangeRate.targetCurrencyCode!!,
                        currentDestinationCurrency!!.currencyName!!,
                        currentDestinationCurrency!!.countryCode,
                        currentDestinationCurrency!!.countryName!!,
                        currentDestinationCurrency!!.currencyFlagCode,
                        targetAmount,
                        sourceAmount
                )

                shoppingCart.addItem(reservation)

                // The extra key "shopping_cart" must match the key the reservation screen reads.
                val configureIntent: (Intent) -> Unit = StartReservationIntent(shoppingCart)
                val intent = Intent(this, CurrencyReservationActivity::class.java)
                configureIntent(intent)
                // A negative request code means no result is delivered back
                if (Build.VERSION.SDK_INT >= 16) {
                    startActivityForResult(intent, -1, null)
                } else {
                    startActivityForResult(intent, -1)
                }
            }
        }
    }

    /**
     * Passes the stored language and home currency, both required non-null, together with this
     * activity to the view model; the returned value is always true and says nothing about whether
     * loading succeeded.
     */
    private fun loadRecycler(): Boolean {
        // read response data from repository
        Timber.d("Loading from repository")
        // Search mode shows the list; it is set first, as its focus on the search field loads the
        // popular currencies, which the whole list then replaces.
        setMode(MODE_SEARCH)
        currencyViewModel.loadAllCurrencies(prefs.language!!, this, prefs.homeCurrency!!)
        return true
    }

    private fun initializeRecycler() {
        val mLayoutManager: GridLayoutManager

        // A one-column grid behaves as a vertical list, with a divider drawn between rows.
        mLayoutManager = GridLayoutManager(this, 1)
        mLayoutManager.orientation = RecyclerView.VERTICAL

        recycler.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        recycler.layoutManager = mLayoutManager
    }

    /**
     * Keeps only currencies without a popularityRank whose countryName starts with the initial,
     * ignoring case; for example a null-ranked "sweden" matches "S". Ranked currencies therefore
     * appear only in the popular section, and currencies with a null countryName appear in no
     * letter section.
     */
    private fun getDestinationCurrenciesByInitial(destinationCurrencies: List<DestinationCurrency>, initial: String): List<DestinationCurrency> {
        val list = mutableListOf<DestinationCurrency>()
        val iterator = destinationCurrencies.iterator()

        while (iterator.hasNext()) {
            val currency = iterator.next()
            if (currency.popularityRank == null && (currency.countryName != null && currency.countryName!!.startsWith(initial, true))) {
                list.add(currency)
            }
        }

        return list
    }

    /**
     * Keeps every ranked currency in its input order, whatever the rank value.
     */
    private fun getPopularDestinationCurrencies(destinationCurrencies: List<DestinationCurrency>): List<DestinationCurrency> {
        val list = mutableListOf<DestinationCurrency>()
        val iterator = destinationCurrencies.iterator()

        while (iterator.hasNext()) {
            val currency = iterator.next()
            if (currency.popularityRank != null) {
                list.add(currency)
            }
        }

        return list
    }

    private fun setupSectionedAdapter(destinationCurrencies: List<DestinationCurrency>) {
        // These three letters get their own sections after Z.
        val initials = arrayListOf<Char>('Å', 'Ä', 'Ö')
        var letter: Char

        val sectionAdapter = SectionedRecyclerViewAdapter()

        val params = SectionParameters.builder()
                .itemResourceId(R.layout.listitem_country_currency)
                .headerResourceId(R.layout.sectionheader_country_currency)
                .build()


        // The popular section comes first and is added only when it has at least one currency.
        val popularDestinationCurrencies = getPopularDestinationCurrencies(destinationCurrencies)
        if (popularDestinationCurrencies.size > 0) {
            val popularSection = DestinationCurrencySection(getString(R.string.search_results_popular), popularDestinationCurrencies, this, params, { destinationCurrencyClicked(it) })
            sectionAdapter.addSection(popularSection)
        }


        // Adding A-Z
        for (x in 65..90) {
            // x.toChar() turns 65..90 into 'A'..'Z'; a letter with no matches gets no section
            // header.
            val destinationCurrenciesByInitial = getDestinationCurrenciesByInitial(destinationCurrencies, x.toChar().toString())
            if (destinationCurrenciesByInitial.size > 0) {
                val section = DestinationCurrencySection(x.toChar().toString(), destinationCurrenciesByInitial, this, params, { destinationCurrencyClicked(it) }, sellableCurrencies)
                sectionAdapter.addSection(section)
            }
        }

        // Adding Å Ä Ö
        val initialsIterator = initials.iterator()
        while (initialsIterator.hasNext()) {
            letter = initialsIterator.next()
            val destinationCurrenciesByInitial = getDestinationCurrenciesByInitial(destinationCurrencies, letter.toString())
            if (destinationCurrenciesByInitial.size > 0) {
                val section = DestinationCurrencySection(letter.toString(), destinationCurrenciesByInitial, this, params, { destinationCurrencyClicked(it) }, sellableCurrencies)
                sectionAdapter.addSection(section)
            }
        }

        // Replaces any adapter set earlier, so calling this again rebuilds the whole list.
        recycler.adapter = sectionAdapter

    }

    override fun onOnline() {
        Timber.d("onOnline")
        // Triggers a reload with the stored language and market whenever connectivity returns.
        reloadIfNecessary(prefs.language!!, prefs.market!!)
    }

    override fun onOffline() {
        Timber.d("onOffline")
    }




    private fun switchDirection() {
        // The flag is set first, and the animation flips the direction before getCurrencyRate
        // runs, so the rate request sees the new direction.
        switchingDirection = true
        // As in onResume: unfocused, the fields take the new rate's amounts as written, not typed.
        out_amount.clearFocus()
        home_amount.clearFocus()
        animateCurrencyInversion()
        getCurrencyRate()
    }

    // Oscillates around zero with an exponentially decaying amplitude, used for the shake effect
    private inner class DecayingSineWaveInterpolator: TimeInterpolator {
        val cycles: Float
        val decayFactor: Float

        constructor(cycles: Float, decayFactor: Float) {
            this.cycles = cycles
            this.decayFactor = decayFactor
        }

        override fun getInterpolation(input: Float): Float {
            // With cycles 3 and decay 2, input 0 and input 1 both give 0, so the view ends where
            // it started; at input 1/12 the value is sin(π/2)·e^(-1/6) ≈ 0.85, which with
            // xBy(-100) moves the view about 85 px left.
            return (Math.sin(2 * Math.PI * cycles * input) * Math.exp((-decayFactor * input).toDouble())).toFloat()
        }

    }

    private fun animateUnClickableView(shakeField: View) {
        homeCurrencyChangeBounced++
        if (homeCurrencyChangeBounced > 1) {
            home_currency_fixed_bubble.text = String.format(getString(R.string.home_currency_fixed), prefs.homeCurrency)
            home_currency_fixed_bubble.visibility = View.VISIBLE
            home_currency_fixed_bubble.requestFocus()
            homeCurrencyChangeBounced = 0
        }
        val interpolator = DecayingSineWaveInterpolator(3f, 2f)
        // The home currency controls stay disabled while the shake runs and are re-enabled only
        // when it ends, so further taps can't start overlapping shakes.
        disableHomeCurrency()
        shakeField.animate()
                .xBy(-100f)
                .setInterpolator(interpolator)
                .setDuration(250L )
                .setListener(object : Animator.AnimatorListener{
                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        enableHomeCurrency()
                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }

                    override fun onAnimationStart(animation: Animator?) {

                    }

                })
                .start()
    }





    private fun enableHomeCurrency() {
        home_info_layout.isEnabled = true
        home_flag_image.isEnabled = true

    }

    private fun disableHomeCurrency() {
        home_info_layout.isEnabled = false
        home_flag_image.isEnabled = false
    }



    private fun animateCurrencyInversion() {

        val homeCurrencyPaneRect = calculateRectOnScreen(home_currency_pane)
        val outCurrencyPaneRect = calculateRectOnScreen(out_currency_pane)

        // Get difference between tops
        val difference = abs(homeCurrencyPaneRect.top - outCurrencyPaneRect.top)
        // All three views start dimmed and fade back to full opacity during the animation.
        home_currency_pane.alpha = 0.25f
        out_currency_pane.alpha = 0.25f
        switch_direction_button.alpha = 0.25f


        // The switch button stays disabled until its rotation ends, so the direction can't be
        // flipped again during an inversion.
        disableAnimationButton()

        // For example, with pane tops at 200 and 500 the difference is 300 and the two panes move
        // 300 in opposite directions, swapping places. Because translationYBy adds to the current
        // offset, the next switch moves them back.
        home_currency_pane.animate().translationYBy(if (directionSellForeign) -difference else difference).alpha(1.0f).setDuration(ANIMATION_MILLIS).setListener(null)
        out_currency_pane.animate().translationYBy(if (directionSellForeign) difference else -difference).alpha(1.0f).setDuration(ANIMATION_MILLIS).setListener(null)
        switch_direction_button.animate().rotationBy(360f).alpha(1f).setDuration(ANIMATION_MILLIS).setListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                Timber.d("onAnimationEnd")
                enableAnimationButton()
                // This runs after the flip below, so it reads the new direction: reservations are
                // disabled while selling foreign currency.
                if (directionSellForeign) {
                    disableReservations()
                } else {
                    setReservationsEnabledStatus()
                }

            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })

        fadeInTextSwitch()
        animateArrow()

        // The flip happens after the animations are set up, so the translations above use the old
        // direction while onAnimationEnd and Analytics get the new one.
        directionSellForeign = !directionSellForeign
        Analytics.switchDirection(directionSellForeign)
    }

    /*
     * Keeps locally stored currency data up to date by chaining API fetches with database saves,
     * showing progress and error snackbars along the way. reloadIfNecessary either forces a full
     * reload when the market setting has changed, or asks the API for its last update time and
     * compares it with the oldest update stored in the database. A full reload runs in a fixed order:
     * destination currencies, then currency rates, then popular currencies, then a UI refresh. Each
     * step starts only when the previous one succeeds. Every chain does its work on the io scheduler,
     * delivers results on the main thread, and is added to compositeDisposable.
     */

    private fun enableAnimationButton() {
        findViewById<ImageView>(R.id.switch_direction_button).run {
            isEnabled = true
            alpha = 1f
        }
    }

    /**
     * Greys the switch direction button to a quarter of its opacity and blocks taps on it;
     * enableAnimationButton restores both.
     */
    private fun disableAnimationButton() {
        findViewById<ImageView>(R.id.switch_direction_button).run {
            isEnabled = false
            alpha = 0.25f
        }
    }

    /**
     * A zero timestamp means nothing is stored. Error handlers use this so that an error snackbar
     * appears only when there is no cached data to fall back on.
     */
    private fun isEmptyState(): Boolean {
        val oldestUpdate = currencyViewModel.getOldestUpdateFromDb()
        Timber.d("isEmptyState: oldestUpdate = $oldestUpdate")
        val empty = oldestUpdate == 0L
        Timber.d("isEmptyState: $empty")

        return empty
    }

    fun reloadIfNecessary(lang: String, market: String) {
        // In this branch the prefs values are used instead of the parameters, and the !! operators
        // throw if either one is null. The flag is cleared as soon as the chain starts, before any
        // result arrives.
        if (prefs.marketChanged) {
            reloadDestinationCurrencies(prefs.language!!, prefs.market!!)
            prefs.marketChanged = false
        } else {
            showProgressSnackbar(getString(R.string.message_check_for_update))
            val disp = CurrencyRepository.fetchUpdateTimestampFromApi(market)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        hideProgressSnackbar()
                        // With an empty database the timestamp is 0, which gives the epoch date.
                        // Any later API time is therefore after it, so a reload runs.
                        val lastUpdate = Date(currencyViewModel.getOldestUpdateFromDb())
                        Timber.d("Checking update date: $it comparing to last time: $lastUpdate")
                        if (lastUpdate.before(it)) {
                            Timber.d("Rates outdated, reloading...")
                            reloadDestinationCurrencies(lang, market)
                        } else {
                            Timber.d("Rates up to date, do nothing.")
                        }
                    },
                            {
                                Timber.e(it, "Error finding out rate update date from API")
                                hideProgressSnackbar()
                                // A failed timestamp check stays silent when data is already
                                // stored, leaving the cached rates on screen.
                                if (isEmptyState()) {
                                    showErrorSnackbar(getString(R.string.error_checking_update_time))
                                }
                            })
            disp.addTo(compositeDisposable)
        }
    }

    fun reloadDestinationCurrencies(lang: String, market: String) {
        val updatingCurrenciesMsg = getString(R.string.message_updating_currencies)
        showProgressSnackbar(updatingCurrenciesMsg)
        // flatMapCompletable saves the fetched list only after the fetch emits. Completion of that
        // save is what starts the rates step.
        val disp = CurrencyRepository.getDestinationCurrenciesFromApi(lang)
                .flatMapCompletable { CurrencyRepository.saveDestinationCurrenciesToDb(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("reloadDestinationCurrencies Complete!!!")
                    hideProgressSnackbar()
                    reloadCurrencyRates(lang, market)
                },
                        {
                            Timber.e(it, "Got error")
                            hideProgressSnackbar()
                            if (isEmptyState()) {
                                // In the empty state this date is the epoch, since the stored
                                // timestamp is 0.
                                showErrorSnackbar(String.format(getString(R.string.error_updating_currencies), Date(currencyViewModel.getOldestUpdateFromDb())))
                            }
                        }
                )
        disp.addTo(compositeDisposable)
    }

    fun reloadCurrencyRates(lang: String, market: String) {
        showProgressSnackbar(getString(R.string.message_updating_currency_rates))
        val disp = CurrencyRepository.fetchCurrencyRatesFromApi(market)
                .flatMapCompletable { CurrencyRepository.saveCurrencyRatesToDb(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("reloadCurrencyRates Complete!!!")
                    hideProgressSnackbar()
                    // Rates are saved before this point. Refreshing the view model's oldest update
                    // afterwards means the next reloadIfNecessary compares against the new time.
                    reloadPopularCurrencies(lang, market)
                    currencyViewModel.refreshOldestUpdateFromDb()
                },
                        {
                            Timber.e(it, "Got error")
                            hideProgressSnackbar()
                            if (isEmptyState()) {
                                showErrorSnackbar(String.format(getString(R.string.error_updating_currency_rates),
                                        Date(currencyViewModel.getOldestUpdateFromDb())))
                            }
                        })
        disp.addTo(compositeDisposable)
    }

    fun reloadPopularCurrencies(lang: String, market: String) {
        showProgressSnackbar(getString(R.string.message_updating_popular_currencies))
        val disp = CurrencyRepository.getPopularCurrenciesFromApi(lang, market)
                .flatMapCompletable { CurrencyRepository.savePopularCurrenciesToDb(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("reloadPopularCurrencies Complete!!!")
                    hideProgressSnackbar()
                    // This is the last step of the chain; refreshUI runs only after all three
                    // saves have succeeded.
                    refreshUI()
                },
                        {
                            Timber.e(it, "Got error")
                            hideProgressSnackbar()
                            if (isEmptyState()) {
                                showErrorSnackbar(String.format(getString(R.string.error_updating_popular_currencies),
                                        Date(currencyViewModel.getOldestUpdateFromDb())))
                            }
                        })
        disp.addTo(compositeDisposable)
    }

    /**
     * Converts pixels to inches on each axis using the physical dpi, then takes the diagonal. For
     * example, 1080/400 = 2.7 and 1920/400 = 4.8 give sqrt(7.29 + 23.04) ≈ 5.51 inches, which
     * passes the 4.9 threshold.
     */
    private fun isBigEnough(mainActivity: Activity): Boolean {
        val dm = DisplayMetrics()
        mainActivity.windowManager.defaultDisplay.getMetrics(dm)
        val x = dm.widthPixels / dm.xdpi
        val y = dm.heightPixels / dm.ydpi
        // Screen diagonal in inches
        return Math.sqrt((x * x + y * y).toDouble()) >= 4.9
    }

    /*
     * Groups small callbacks for the main screen: intent configurers typed as (Intent) -> Unit, Rx
     * error consumers that only log, Rx mappers that store a fetched list through CurrencyRepository,
     * and a decaying sine interpolator. The objects hold no state, so one instance serves every call.
     * Only StartReservationIntent carries data, a cart.
     */

    object NavigationItemIntentOne : (Intent) -> Unit {
        override fun invoke(intent: Intent) {
        }
    }

    object NavigationItemIntentTwo: (Intent) -> Unit {
        override fun invoke(intent: Intent) {
        }
    }

    object OnCreateIntent: (Intent) -> Unit {
        override fun invoke(intent: Intent) {
        }
    }


    object StartMapsIntent: (Intent) -> Unit {
        override fun invoke(intent: Intent) {
        }
    }

    object StartSettingsIntent: (Intent) -> Unit {
        override fun invoke(intent: Intent) {
        }
    }

    object OnCreateSearchCurrency: (String) -> Unit {
        override fun invoke(query: String) {
            Analytics.logSearchCurrency(query)
        }
    }

    object FetchPrimaryCurrencyRateError : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            Timber.e(throwable, "Could not get primary currency rate")
        }
    }

    object FetchSellableCurrenciesError : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            Timber.e(throwable, "Could not get list of sellable currencies")
        }
    }

    /**
     * Each Reload mapper returns the Completable of the matching repository replace call, so an Rx
     * chain can switch from fetching a list to storing it, for example with flatMapCompletable.
     */
    object ReloadPopularCurrenciesMapper : Function<List<DestinationCurrency>, Completable> {
        override fun apply(popular: List<DestinationCurrency>): Completable {
            return CurrencyRepository.replacePopularCurrencies(popular)
        }
    }

    object ReloadCurrencyRatesMapper : Function<List<CurrencyRate>, Completable> {
        override fun apply(rates: List<CurrencyRate>): Completable {
            return CurrencyRepository.replaceCurrencyRates(rates)
        }
    }

    object ReloadDestinationCurrenciesMapper : Function<List<DestinationCurrency>,
            Completable> {
        override fun apply(destinations: List<DestinationCurrency>): Completable {
            return CurrencyRepository.replaceDestinationCurrencies(destinations)
        }
    }

    /**
     * Puts the cart under the "shopping_cart" key that ReservationDoneActivity reads in onStart. A
     * null cart is still written, so hasExtra there is true and the read gives null.
     */
    class StartReservationIntent(private val currencyShoppingCart: CurrencyShoppingCart?) :
        (Intent) -> Unit {
        override fun invoke(intent: Intent) {
            intent.putExtra("shopping_cart", currencyShoppingCart)
        }
    }

    /**
     * Decaying sine wave interpolator used to animate an unclickable view
     */
    private class DecayingSineWave(private val freq: Float, private val decay: Float) :
        TimeInterpolator {
        /**
         * Multiplies a sine of freq cycles over the input range by an exponential envelope, so the
         * output starts at 0, swings above and below 0 and shrinks. With freq 1 and decay 3, input
         * 0.25 gives sin(π/2) times exp(-0.75), about 0.47, and input 0.5 gives 0.
         */
        override fun getInterpolation(input: Float): Float {
            val raw = sin(freq.toDouble() * input * 2.0 * PI)
            return (raw * exp((-input * decay).toDouble())).toFloat()
        }
    }
} // end MainActivity
