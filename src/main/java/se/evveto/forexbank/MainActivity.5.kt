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
package se.evveto.forexbank

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import se.evveto.forexbank.data.source.local.CurrencyRate
import se.evveto.forexbank.data.source.local.DestinationCurrency
import se.evveto.forexbank.util.NumberFormatUtil
import timber.log.Timber

class MainActivity : BaseActivity(), PopupMenu.OnMenuItemClickListener {

    /* Mode code for the primary display */
    private val MODE_CALCULATE = 0
    /**
     * populateSOFT only reveals the four-truths section while mode equals MODE_CALCULATE, so this
     * starting value lets it appear.
     */
    private var mode = MODE_CALCULATE

    /* The current currency rate record. */
    private var currentCurrencyRate: CurrencyRate? = null

    /**
     * fetchPrimaryCurrency and populateSOFT read this with !!, so it must be set before
     * populateInfoPane runs with a non-null rate.
     */
    private var currentDestinationCurrency: DestinationCurrency? = null

    /** Flag - true if user is selling foreign currency to get HOME currency
     *         false if user is buying foreign currency with HOME currency
     */
    private var directionSellForeign: Boolean = false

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
        val windowSafe = findViewById<TextView>(R.id.old_data_explanation_bubble)
        windowSafe.visibility = View.GONE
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
                    Timber.e(e, "Could not get primary currency for ${getCurrentDestinationCurrency()?.countryCode}")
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
            val heading = findViewById<TextView>(R.id.fourtruths_heading)
            heading.setVisibility(View.VISIBLE)
            val truths = findViewById<ConstraintLayout>(R.id.fourtruths_layout)
            truths.setVisibility(View.VISIBLE)
        } else {
            // INVISIBLE keeps the views' layout space, so hiding them does not shift the
            // surrounding layout.
            findViewById<TextView>(R.id.fourtruths_heading).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.fourtruths_layout).visibility = View.INVISIBLE
        }
    }
}
