/*
 * Shows a currency pair's buy/sell subheading and a direction arrow, animates both when the
 * direction flips, and asks CurrencyViewModel for search results, popular currencies or one
 * destination currency. The shared state is currentCurrencyRate, currentDestinationCurrency and
 * directionSellForeign, which the populate and animate methods read to pick formats and currency
 * codes, so they must be set before those methods run. Both text animations end by calling
 * setSwitchingDirection(false), and animateArrow re-adds a movable arrow to animation_frame on
 * every call. Stored preferences drive every view-model query, and a search or popular list puts
 * the screen into MODE_SEARCH.
 */
package se.evveto.forexbank

import android.animation.Animator
import android.graphics.RectF
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.appcompat.widget.PopupMenu
import kotlinx.android.synthetic.main.activity_main.*
import se.evveto.forexbank.data.CurrencyViewModel
import se.evveto.forexbank.data.source.local.CurrencyRate
import se.evveto.forexbank.data.source.local.DestinationCurrency
import se.evveto.forexbank.extensions.marginPx
import se.evveto.forexbank.util.LocaleUtil
import timber.log.Timber
import java.util.Date
import kotlin.math.abs

class MainActivity : BaseActivity(), PopupMenu.OnMenuItemClickListener {

    private var currentCurrencyRate: CurrencyRate? = null
    private var currentDestinationCurrency: DestinationCurrency? = null
    /**
     * Picks which side gets the buy format and which gets the sell format, and which way the arrow
     * slides in animateArrow.
     */
    private var directionSellForeign: Boolean = false
    /**
     * Passed to setMode by both searchCurrencies and getPopularCurrencies.
     */
    private val MODE_SEARCH = 1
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

    private lateinit var currencyViewModel: CurrencyViewModel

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
                setSwitchingDirection(false)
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
    private fun animateTextSwitch2() {

        // If we don't have a data object, we're finished
        if (currentCurrencyRate == null) {
            // Nothing is changed without a rate, and setSwitchingDirection(false) is not called in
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
            override fun onAnimationEnd(animation: Animator?) { setSwitchingDirection(false) }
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
                    setOldRect(calculateRectOnScreen(right_arrow))
                    setNewRect(calculateRectOnScreen(right_arrow_copy))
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
                    setOldRect(calculateRectOnScreen(right_arrow))
                    setNewRect(calculateRectOnScreen(right_arrow_copy))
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
            currencyViewModel.searchCurrencies(language = getPrefs().language!!,
                context = this, searchString = wildcardedSearchString)

            val headingFormat = getText(R.string.search_results_heading).toString()
            search_results_label.text = String.format(headingFormat, searchString)

        } else {

            // Show popular currencies instead, do it localized and personalized
            getPopularCurrencies(homeCurrency = getPrefs().homeCurrency!!)
        }

        // Runs on both branches, after the query is started, so either result list is shown with
        // the saved currency choice cleared.
        clearCurrencyPrefs()
        setMode(MODE_SEARCH)
    }

    private fun getPopularCurrencies(homeCurrency: String) {
        currencyViewModel.getPopularCurrencies(language = getPrefs().language!!,
            context = this, homeCurrency = homeCurrency)
        // Clearing the label removes any previous search heading, since this list is not a search
        // result.
        setMode(MODE_SEARCH)
        search_results_label.text = null
    }

    private fun getSingleCurrency() {

        // If no currency is selected, pick a default
        val selectedOutCurrency = getPrefs().selectedOutCurrency
        // Defaults are set up if any one of the three keys is missing; an empty out currency
        // counts as missing too.
        if (selectedOutCurrency.isNullOrEmpty() || getPrefs().selectedCountry == null || getPrefs().selectedDestinationName == null) {
            LocaleUtil.initOutCurrencyPrefs()
        }

        // The prefs are read again after any default set-up, and each !! throws if its value is
        // still null.
        currencyViewModel.getDestinationCurrencyByPrimaryKey(
            outCurrency = getPrefs().selectedOutCurrency!!,
            country = getPrefs().selectedCountry!!,
            destinationName = getPrefs().selectedDestinationName!!
        )
    }
}
