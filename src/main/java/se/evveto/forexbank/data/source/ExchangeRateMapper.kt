/*
 * Unwraps the primary exchange rate resource from an object document, for use as an RxJava map
 * function.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function
import moe.banana.jsonapi2.ObjectDocument
import se.evveto.forexbank.data.source.remote.ExchangeRate

object ExchangeRateMapper : Function<ObjectDocument<ExchangeRate>, ExchangeRate> {
    override fun apply(document: ObjectDocument<ExchangeRate>) = document.get()
}
