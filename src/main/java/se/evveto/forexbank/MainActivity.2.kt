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

import android.content.Intent
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import se.evveto.forexbank.adapters.DestinationCurrencyAdapter
import se.evveto.forexbank.data.CurrencyViewModel
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.local.CurrencyRate
import se.evveto.forexbank.data.source.local.DestinationCurrency
import se.evveto.forexbank.extensions.afterTextChanged
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.LocaleUtil
import timber.log.Timber

/**
 * Also acts as the PopupMenu item click listener, so that callback must be implemented on this
 * class.
 */
class MainActivity : BaseActivity(), PopupMenu.OnMenuItemClickListener {

    /**
     * The two screen modes are passed to setMode, and mode starts in search mode.
     */
    val MODE_SEARCH = 1
    val MODE_CALCULATE = 2
    private var mode = MODE_SEARCH
    val ANIMATION_MILLIS = 200L

    var oldRect: RectF? = null
    var newRect: RectF? = null

    private var count = 0
    private var startMillis: Long = 0
    /**
     * This list is handed to the adapter below by reference, so it must be changed in place rather
     * than replaced, or the adapter keeps reading a stale list.
     */
    val sellableCurrencies = ArrayList<String>()

    val currencyViewModel = CurrencyViewModel(CurrencyRepository)

    /**
     * The adapter starts with an empty list, and row clicks go to destinationCurrencyClicked.
     */
    var destinationCurrencyAdapter: DestinationCurrencyAdapter =
            DestinationCurrencyAdapter(ArrayList<DestinationCurrency>(), { destinationCurrencyClicked(it) }, sellableCurrencies)

    /**
     * Set here only when the currencies observer gets exactly one record. It is then rendered by
     * populateOutCurrency and used when fetching a rate.
     */
    var currentDestinationCurrency: DestinationCurrency? = null
    /**
     * Filled by the rate observer and set back to null by the error observer, so a null value
     * means no usable rate for the current currency.
     */
    var currentCurrencyRate: CurrencyRate? = null

    var directionSellForeign = false
    var switchingDirection = false
    var homeCurrencyChangeBounced = 0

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
            if (isOnline()) {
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
        afterTextChanged(search,
        {
            // Every edit reruns searchCurrencies with the whole current text. The second callback
            // is left empty.
            searchCurrencies(it.toString())
        },
        {
        })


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



        currencyViewModel.getOldestUpdateFromDb_2()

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

}
