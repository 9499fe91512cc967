/*
 * Request body sent as a JSON:API resource of type registerRequestMobile, carrying order id,
 * redirect URL and language, each defaulting to empty.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "registerRequestMobile")
data class RegisterPaymentRequest(
        @Json(name = "orderId") var orderId : String = "",
        @Json(name = "redirectUrl") var redirectUrl : String = "",
        @Json(name = "language") var language : String = ""
) : Resource()
