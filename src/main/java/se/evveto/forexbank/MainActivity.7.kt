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
package se.evveto.forexbank

import android.content.Intent
import android.os.Build
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.PopupMenu
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.local.CurrencyRate
import se.evveto.forexbank.data.source.local.DestinationCurrency
import se.evveto.forexbank.data.source.remote.CurrencyContent
import se.evveto.forexbank.data.source.remote.ExchangeRate
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.DatabaseLoader
import se.evveto.forexbank.util.NumberFormatUtil
import timber.log.Timber

class MainActivity : BaseActivity(), PopupMenu.OnMenuItemClickListener {

    /**
     * mode holds one of these two values and is compared against them in onBackPressed and
     * refreshUI.
     */
    val MODE_SEARCH: Int
    private val MODE_CALCULATE: Int
    private var mode: Int

    /**
     * Supplies rate_id and targetCurrencyCode to the reservation; a null
     * currentDestinationCurrency turns reservation into a no-op.
     */
    private var currentCurrencyRate: CurrencyRate? = null
    private var currentDestinationCurrency: DestinationCurrency? = null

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
     * Each branch's Boolean becomes the click result, including whatever loadDatabaseWithMockData
     * and loadRecycler return; unknown ids give false, leaving the click unconsumed.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_load_database -> DatabaseLoader.loadDatabaseWithMockData()
            R.id.action_reserve_currency -> beginReservationFlow()
            R.id.action_find_store -> startMaps()
            R.id.action_settings -> startSettings()
            R.id.action_show_currencies -> loadRecycler()
            else -> false
        }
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
            getPopularCurrencies(getPrefs().homeCurrency ?: throw NullPointerException())
        } else {
            // In calculate mode, only the single selected currency is loaded.
            getSingleCurrency()
        }
        populateHomeCurrency()
        populateOutCurrency()
        populateInfoPane()
    }

    /**
     * The init lambda is empty, so the intent is launched unchanged. A negative request code means
     * Android delivers no result back, so this behaves like startActivity.
     */
    private fun startMaps(): Boolean {
        val intent = Intent(this, MapsActivity::class.java)

        // Extra setup of the intent before launch
        val init: Intent.() -> Unit = {}
        intent.init()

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

        // Extra setup of the intent before launch
        val init: Intent.() -> Unit = {}
        intent.init()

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

        dialog.setHasCloseButton(true)
        dialog.setErrorColored(false)
        dialog.setPrimaryText(getString(R.string.title_scarce_currency))
        dialog.setPrimaryButtonText(getString(R.string.button_scarce_currency_positive))
        // The dialog cannot be cancelled by tapping outside it; the close button or one of its
        // choices dismisses it.
        dialog.setCancelable(false)
        dialog.setSecondaryText(getString(R.string.text_scarce_currency))
        dialog.setSecondaryButtonText(getString(R.string.button_scarce_currency_negative))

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

        // The home amount is parsed as a double and then truncated, so 150.75 is sent as 150. A
        // missing currentCurrencyRate throws here, before anything is subscribed.
        val rateObservable = CurrencyRepository.fetchExchangeRate(currentCurrencyRate?.rate_id ?: throw NullPointerException(), NumberFormatUtil.parseToDouble(home_amount.text.toString(), this).toInt())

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
                getPrefs().homeCurrency ?: throw NullPointerException(),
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
        val contentObservable = CurrencyRepository.fetchContent(getPrefs().market ?: throw NullPointerException(), getPrefs().language ?: throw NullPointerException())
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

}
