/*
 * Unwraps the primary currency content resource from an object document, for use as an RxJava map
 * function.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function
import moe.banana.jsonapi2.ObjectDocument
import se.evveto.forexbank.data.source.remote.CurrencyContent

object CurrencyContentMapper : Function<ObjectDocument<CurrencyContent>, CurrencyContent> {
    override fun apply(document: ObjectDocument<CurrencyContent>) = document.get()
}
