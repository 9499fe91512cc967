package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

/**
 * Decoded from a "jwtToken" resource, the result of a completed BankID sign-in; token is the JWT
 * that later calls send as a "Bearer " Authorization header.
 */
@JsonApi(type = "jwtToken")
data class JwtToken(@Json(name = "token") var token: String = "") : Resource()
