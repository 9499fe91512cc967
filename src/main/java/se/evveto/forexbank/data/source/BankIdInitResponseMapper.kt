/*
 * Unwraps the primary BankID init response resource from an object document, for use as an RxJava
 * map function.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function
import moe.banana.jsonapi2.ObjectDocument
import se.evveto.forexbank.data.source.remote.BankIdInitResponse

object BankIdInitResponseMapper : Function<ObjectDocument<BankIdInitResponse>, BankIdInitResponse> {
    override fun apply(document: ObjectDocument<BankIdInitResponse>) = document.get()
}
