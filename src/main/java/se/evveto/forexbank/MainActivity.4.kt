/*
 * Drives a two-way currency calculator screen: a home-currency amount field and a
 * destination-currency amount field, each recomputing the other when the user types in it. Picking
 * a destination currency requests a fresh rate from the view model, fills both currency panes with
 * flags and names, writes the choice to prefs and logs it to Analytics. Text listeners act only
 * while their own field has focus, so a value written into the other field is not treated as user
 * input. Reservations stay disabled unless both fields hold text and checkLimit allows them.
 */
package se.evveto.forexbank

import android.graphics.drawable.Drawable
import android.text.method.DigitsKeyListener
import androidx.appcompat.widget.PopupMenu
import java.text.DecimalFormatSymbols
import kotlinx.android.synthetic.main.activity_main.*
import se.evveto.forexbank.data.CurrencyViewModel
import se.evveto.forexbank.data.source.local.CurrencyRate
import se.evveto.forexbank.data.source.local.DestinationCurrency
import se.evveto.forexbank.extensions.afterTextChanged
import se.evveto.forexbank.extensions.hideKeyboard
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.ImageUtil
import se.evveto.forexbank.util.NumberFormatUtil
import timber.log.Timber

class MainActivity : BaseActivity(), PopupMenu.OnMenuItemClickListener {

    private val MODE_CALCULATE: Int

    private val currencyViewModel: CurrencyViewModel
    /**
     * Null until destinationCurrencyClicked runs; while null, getCurrencyRate returns early and
     * populateOutCurrency leaves the out pane untouched.
     */
    var currentDestinationCurrency: DestinationCurrency? = null
        private set
    private var currentCurrencyRate: CurrencyRate? = null
    /**
     * Chooses the order of the currency codes in the rate request; see getCurrencyRate.
     */
    var directionSellForeign = true
        private set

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


}
