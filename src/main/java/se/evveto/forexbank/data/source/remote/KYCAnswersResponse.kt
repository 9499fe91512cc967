/*
 * JSON:API kycHash resource whose single hash string defaults to empty.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "kycHash")
data class KYCAnswersResponse(@Json(name = "hash")var hash: String = ""): Resource()
