/*
 * Maps an array document of checkout flows to its first element; indexing an empty document throws
 * IndexOutOfBoundsException.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function
import moe.banana.jsonapi2.ArrayDocument
import se.evveto.forexbank.data.source.remote.CheckoutFlow

object CheckoutFlowMapper : Function<ArrayDocument<CheckoutFlow>, CheckoutFlow> {
    override fun apply(document: ArrayDocument<CheckoutFlow>) = document[0]
}
