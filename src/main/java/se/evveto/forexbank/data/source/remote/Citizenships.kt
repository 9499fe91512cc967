/*
 * Maps a JSON:API "Citizenships" resource whose attribute is a list of country-code objects.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "Citizenships")
data class Citizenships(
  @Json(name = "citizenships") var citizenships: MutableList<CountryCode> = mutableListOf<CountryCode>()
) : Resource() {
  /**
   * All-default parameters give this class a no-argument constructor.
   */
  data class CountryCode(@Json(name = "countryCode") var countryCode: String = "")
}
