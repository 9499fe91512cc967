/*
 * Logs each returned reservation document through its string form, without unwrapping the
 * reservation and without keeping any state.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Consumer

import moe.banana.jsonapi2.ObjectDocument

import se.evveto.forexbank.data.source.remote.Reservation

import timber.log.Timber

object ReservationDocumentLogConsumer : Consumer<ObjectDocument<Reservation>> {
    override fun accept(response: ObjectDocument<Reservation>) =
        Timber.d("sendReservation: Returned $response")
}
