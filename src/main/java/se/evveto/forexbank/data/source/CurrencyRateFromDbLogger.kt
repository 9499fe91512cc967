/*
 * Debug-logs a single local CurrencyRate through its string form, with no other effect.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Consumer
import se.evveto.forexbank.data.source.local.CurrencyRate
import timber.log.Timber

object CurrencyRateFromDbLogger : Consumer<CurrencyRate> {
    override fun accept(rate: CurrencyRate) {
        Timber.d("Got currency rate: $rate")
    }
}
