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
package se.evveto.forexbank

import android.animation.Animator
import android.animation.TimeInterpolator
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.moshi.KotlinJsonAdapterFactory
import com.squareup.moshi.Moshi

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import kotlinx.android.synthetic.main.activity_main.*

import moe.banana.jsonapi2.JsonBuffer

import se.evveto.forexbank.adapters.DestinationCurrencySection
import se.evveto.forexbank.data.CurrencyViewModel
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.OrderItem
import se.evveto.forexbank.data.source.local.DestinationCurrency
import se.evveto.forexbank.data.source.remote.CalculatedRoundedAmountMeta
import se.evveto.forexbank.data.source.remote.ExchangeRate
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.NumberFormatUtil

import timber.log.Timber

import kotlin.math.abs

class MainActivity : BaseActivity(), PopupMenu.OnMenuItemClickListener {

    /**
     * Read with !! in startReservation, so it must be non-null whenever a reservation is started.
     */
    private var currentDestinationCurrency: DestinationCurrency? = null

    /**
     * Flipped only at the end of animateCurrencyInversion, after the pane movements have been
     * worked out from its old value; other classes can read it but only this class can change it.
     */
    var directionSellForeign = false
        private set
    /**
     * Counts shakes of the fixed home currency: the first shake only animates, the second also
     * shows the bubble and resets the count to zero.
     */
    private var homeCurrencyChangeBounced = 0
    private var switchingDirection = false

    private val MODE_SEARCH: Int
    private val MODE_CALCULATE: Int
    private val ANIMATION_MILLIS: Long
    /**
     * setMode only ever assigns MODE_SEARCH or MODE_CALCULATE here.
     */
    private var mode = 0

    /**
     * Handed to every letter section, but not to the popular section.
     */
    private val sellableCurrencies: ArrayList<String>
    private val currencyViewModel: CurrencyViewModel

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

                // The extra key "shoppingCart" must match the key the reservation screen reads.
                val configureIntent: (Intent) -> Unit = { it.putExtra("shoppingCart", shoppingCart) }
                val options: Bundle? = null
                val intent = Intent(this, CurrencyReservationActivity::class.java)
                configureIntent(intent)
                // A negative request code means no result is delivered back
                if (Build.VERSION.SDK_INT >= 16) {
                    // options is always null, so both branches start the same intent.
                    startActivityForResult(intent, -1, options)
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

    /**
     * A null or unknown value is ignored, leaving the mode and the visible panes unchanged.
     */
    private fun setMode(aMode: Int?) {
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
                // Show search
                search_results.visibility = View.VISIBLE
                // Hide calculator
                calculator.visibility = View.GONE

                showSearch()

                showSoft(false)
            }
        }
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

        val homeCurrencyPaneRect = home_currency_pane.calculateRectOnScreen()
        val outCurrencyPaneRect = out_currency_pane.calculateRectOnScreen()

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

        animateTextSwitch2()
        animateArrow()

        // The flip happens after the animations are set up, so the translations above use the old
        // direction while onAnimationEnd and Analytics get the new one.
        directionSellForeign = !directionSellForeign
        Analytics.switchDirection(directionSellForeign)
    }
}
