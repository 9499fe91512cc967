/*
 * Logs each returned order document together with the type of the order it holds. It passes
 * nothing on and keeps no state.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Consumer

import moe.banana.jsonapi2.ObjectDocument

import se.evveto.forexbank.data.source.remote.Order

import timber.log.Timber

object OrderDocumentLogConsumer : Consumer<ObjectDocument<Order>> {
    override fun accept(response: ObjectDocument<Order>) =
        Timber.d("sendOrder: Returned $response, containing a ${response.get().type}")
}
