/*
 * Runs the currency calculator screen. It holds the selected rate, the destination currency, the
 * trade direction and a screen mode, and uses them to convert between the home and foreign amount
 * fields. It also decides whether the reserve button is usable from the configured limits and the
 * direction, and it switches between the headline and search layouts. onSaveInstanceState writes
 * the four state values to the Bundle under fixed keys. onRestoreInstanceState reads them back,
 * repopulates the panes and only then reapplies the mode. onResume refreshes data from the view
 * model, and onPause clears it.
 */
package se.evveto.forexbank

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.PopupMenu

import kotlinx.android.synthetic.main.activity_main.*
import org.koin.android.ext.android.get
import se.evveto.forexbank.data.CurrencyViewModel
import se.evveto.forexbank.data.source.local.CurrencyRate
import se.evveto.forexbank.data.source.local.DestinationCurrency
import se.evveto.forexbank.extensions.highlight
import se.evveto.forexbank.util.NumberFormatUtil

import timber.log.Timber

class MainActivity : BaseActivity(),
    PopupMenu.OnMenuItemClickListener {

    /**
     * Every conversion reads this rate. While it is null, calcOutAmount and calcHomeAmount leave
     * both fields untouched. It is kept across recreation as a Parcelable.
     */
    var currentCurrencyRate: CurrencyRate? = null
    var currentDestinationCurrency: DestinationCurrency? = null
    /**
     * Picks multiply or divide in the two conversions. When true, enableReservationsByDirection
     * always ends with the reserve button disabled.
     */
    var directionSellForeign: Boolean = false

    /**
     * Equals the initial value of mode and the fallback in setMode. An unknown or null mode
     * therefore stores 0, but only a real 0 passed to setMode shows the search views.
     */
    private val MODE_SEARCH = 0
    private var mode = 0

    // Inject ViewModel
    private val currencyViewModel: CurrencyViewModel = get()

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
        currencyViewModel.getOldestUpdateFromDb_2()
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

            } else if(orderLimit < inputValue && inputValue < reservationLimit) {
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
            if (currentDestinationCurrency!!.isScarce()) {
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
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // A null item matches no case and returns false. The other three ids return true, marking
        // the click as handled.
        when (item?.getItemId()) {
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
        }
        return false
    }




    ///////////////////////////// Set app mode  ////////////////////////////////////////////////////////////////////

    private fun setMode(aMode: Int?) {
        Timber.i("setMode($aMode)")
        // Search mode hides the headline, shows the search layout and focuses the search input
        // before storing the mode. Any other value, including null, only updates the stored mode
        // to that value or 0.
        when(aMode) {
            MODE_SEARCH -> {
                hideHeadline()
                showSearch()
                searchInput.requestFocus()
                mode = MODE_SEARCH
                return
            }
            else -> {
                mode = aMode ?: 0
                return
            }
        }
    }

}
