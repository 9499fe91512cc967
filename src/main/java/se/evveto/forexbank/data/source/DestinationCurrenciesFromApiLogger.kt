/*
 * Debug-logs a product array document with its element count; as a Consumer it returns nothing and
 * has no other effect.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Consumer
import moe.banana.jsonapi2.ArrayDocument
import se.evveto.forexbank.data.source.remote.Product
import timber.log.Timber

object DestinationCurrenciesFromApiLogger : Consumer<ArrayDocument<Product>> {
    override fun accept(document: ArrayDocument<Product>) {
        Timber.d("API: Got: $document size ${document.size}")
    }
}
