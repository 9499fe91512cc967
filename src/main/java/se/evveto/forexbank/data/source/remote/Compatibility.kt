/*
 * Maps a JSON:API "compatibility" resource carrying a numeric status and a description; both stay
 * null when absent.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "compatibility")
class Compatibility : Resource() {
  @Json(name = "description") var description: String? = null

  @Json(name = "status") var status: Int? = null

  override fun toString() = "Compatibility(status=$status, description=$description)"
}
