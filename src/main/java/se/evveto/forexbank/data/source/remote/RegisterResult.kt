/*
 * JSON:API resource of type registerResult holding a transaction id and URL, both defaulting to
 * empty strings.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "registerResult")
data class RegisterResult(
        @Json(name = "transactionId") var transactionId: String = "",
        @Json(name = "url") var url : String = ""
) : Resource()
