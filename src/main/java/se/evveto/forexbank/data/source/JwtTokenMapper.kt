/*
 * Unwraps the primary JWT token resource from an object document, for use as an RxJava map
 * function.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function
import moe.banana.jsonapi2.ObjectDocument
import se.evveto.forexbank.data.source.remote.JwtToken

object JwtTokenMapper : Function<ObjectDocument<JwtToken>, JwtToken> {
    override fun apply(document: ObjectDocument<JwtToken>) = document.get()
}
