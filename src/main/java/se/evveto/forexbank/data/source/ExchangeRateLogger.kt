/*
 * Debug-logs an exchange rate object document through its string form, tagged fetchExchangeRate;
 * accepting it has no other effect.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Consumer
import moe.banana.jsonapi2.ObjectDocument
import se.evveto.forexbank.data.source.remote.ExchangeRate
import timber.log.Timber

object ExchangeRateLogger : Consumer<ObjectDocument<ExchangeRate>> {
    override fun accept(document: ObjectDocument<ExchangeRate>) {
        Timber.d("fetchExchangeRate API: Got: $document")
    }
}
