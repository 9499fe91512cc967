/*
 * Unwraps a JSON:API object document into its KYCAnswersResponse, for use as a function in an
 * RxJava map step.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Function

import moe.banana.jsonapi2.ObjectDocument

import se.evveto.forexbank.data.source.remote.KYCAnswersResponse

object KycAnswersResponseMapper :
    Function<ObjectDocument<KYCAnswersResponse>, KYCAnswersResponse> {
    override fun apply(response: ObjectDocument<KYCAnswersResponse>) = response.get()

}
