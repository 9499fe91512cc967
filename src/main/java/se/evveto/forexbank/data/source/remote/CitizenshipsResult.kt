/*
 * Maps the "updateResponse" JSON:API resource, shaped like Citizenships but registered under its
 * own type name.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "updateResponse")
data class CitizenshipsResult(
  @Json(name = "citizenships") var citizenships: MutableList<CountryCode> = mutableListOf<CountryCode>()
) : Resource() {
  /**
   * Distinct from Citizenships.CountryCode despite matching fields.
   */
  data class CountryCode(@Json(name = "countryCode") var countryCode: String = "")
}
