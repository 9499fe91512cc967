/*
 * Unwraps the BankID status resource from an object document; the declared result type is
 * nullable, so it may be null.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function
import moe.banana.jsonapi2.ObjectDocument
import se.evveto.forexbank.data.source.remote.BankIdStatus

object BankIdStatusMapper : Function<ObjectDocument<BankIdStatus>, BankIdStatus?> {
    override fun apply(document: ObjectDocument<BankIdStatus>) = document.get()
}
