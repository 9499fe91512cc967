/*
 * Debug-logs a price category array document with its element count; as a Consumer it returns
 * nothing and has no other effect.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Consumer
import moe.banana.jsonapi2.ArrayDocument
import se.evveto.forexbank.data.source.remote.PriceCategory
import timber.log.Timber

object CurrencyRatesFromApiLogger : Consumer<ArrayDocument<PriceCategory>> {
    override fun accept(document: ArrayDocument<PriceCategory>) {
        Timber.d("API: Got: $document size ${document.size}")
    }
}
