/*
 * Debug-logs a market array document with its element count; as a Consumer it returns nothing and
 * has no other effect.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Consumer
import moe.banana.jsonapi2.ArrayDocument
import se.evveto.forexbank.data.source.remote.Market
import timber.log.Timber

object PopularCurrenciesFromApiLogger : Consumer<ArrayDocument<Market>> {
    override fun accept(document: ArrayDocument<Market>) {
        Timber.d("API: Got: $document size ${document.size}")
    }
}
