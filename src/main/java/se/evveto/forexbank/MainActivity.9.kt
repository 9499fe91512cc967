/*
 * Keeps locally stored currency data up to date by chaining API fetches with database saves,
 * showing progress and error snackbars along the way. reloadIfNecessary either forces a full
 * reload when the market setting has changed, or asks the API for its last update time and
 * compares it with the oldest update stored in the database. A full reload runs in a fixed order:
 * destination currencies, then currency rates, then popular currencies, then a UI refresh. Each
 * step starts only when the previous one succeeds. Every chain does its work on the io scheduler,
 * delivers results on the main thread, and is added to compositeDisposable.
 */
package se.evveto.forexbank

import android.app.Activity
import android.util.DisplayMetrics
import android.widget.ImageView
import androidx.appcompat.widget.PopupMenu
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Date
import se.evveto.forexbank.data.CurrencyViewModel
import se.evveto.forexbank.data.source.CurrencyRepository
import timber.log.Timber

class MainActivity : BaseActivity(), PopupMenu.OnMenuItemClickListener {
    /**
     * Created directly by the activity, and queried on the main thread for the oldest stored
     * update time, which is read as epoch milliseconds.
     */
    val currencyViewModel: CurrencyViewModel = CurrencyViewModel()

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
        val count = currencyViewModel.getOldestUpdateFromDb()
        Timber.d("isEmptyState: count = $count")
        val empty = count == 0L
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

} // end MainActivity
