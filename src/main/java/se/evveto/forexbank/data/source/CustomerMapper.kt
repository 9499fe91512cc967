/*
 * Unwraps the primary customer resource from an object document, for use as an RxJava map
 * function.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function
import moe.banana.jsonapi2.ObjectDocument
import se.evveto.forexbank.data.source.remote.Customer

object CustomerMapper : Function<ObjectDocument<Customer>, Customer> {
    override fun apply(document: ObjectDocument<Customer>) = document.get()
}
