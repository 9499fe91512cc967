/*
 * Groups small callbacks for the main screen: intent configurers typed as (Intent) -> Unit, Rx
 * error consumers that only log, Rx mappers that store a fetched list through CurrencyRepository,
 * and a decaying sine interpolator. The objects hold no state, so one instance serves every call.
 * Only StartReservationIntent carries data, a cart.
 */
package se.evveto.forexbank

import android.animation.TimeInterpolator
import android.content.Intent
import io.reactivex.Completable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.local.CurrencyRate
import se.evveto.forexbank.data.source.local.DestinationCurrency
import se.evveto.forexbank.util.Analytics
import timber.log.Timber
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

class MainActivity {
    object NavigationItemIntentOne : (Intent) -> Unit {
        override fun invoke(pos: Intent) {
        }
    }

    object NavigationItemIntentTwo: (Intent) -> Unit {
        override fun invoke(pos: Intent) {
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
}
