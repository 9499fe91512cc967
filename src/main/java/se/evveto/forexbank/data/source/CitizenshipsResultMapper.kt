/*
 * Unwraps a JSON:API single-resource document into its CitizenshipsResult, so an RxJava map step
 * yields the plain resource.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function

import moe.banana.jsonapi2.ObjectDocument

import se.evveto.forexbank.data.source.remote.CitizenshipsResult

object CitizenshipsResultMapper : Function<ObjectDocument<CitizenshipsResult>, CitizenshipsResult> {
    override fun apply(response: ObjectDocument<CitizenshipsResult>): CitizenshipsResult =
        response.get()
}
