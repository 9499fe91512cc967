/*
 * Maps a JSON:API "country" resource: code, flag code, name, nested price estimates and a to-many
 * products relationship. PriceEstimates groups four spending categories, each a PriceRange of
 * optional lower and upper limits.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "country")
class Country : Resource() {

  @Json(name = "countryCode") var countryCode: String? = null
  @Json(name = "flagCode") var flagCode: String? = null
  @Json(name = "name") var name: String? = null
  @Json(name = "priceEstimates") var priceEstimates: PriceEstimates? = null
  /**
   * Held as a relationship reference rather than embedded attributes; toString leaves it out.
   */
  @Json(name = "products") var products: HasMany<Product>? = null


  override fun toString() = "Country(name=$name, countryCode=$countryCode, flagCode=$flagCode, priceEstimates=$priceEstimates)"

  /**
   * Plain nested object, not a resource.
   */
  class PriceEstimates {
    @Json(name = "restaurant") var restaurant: PriceRange? = null
    @Json(name = "taxi") var taxi: PriceRange? = null
    @Json(name = "drink") var drink: PriceRange? = null
    @Json(name = "cafe") var cafe: PriceRange? = null

    override fun toString(): String {
      return "PriceEstimates(restaurant=$restaurant, taxi=$taxi, drink=$drink, cafe=$cafe)"
    }
  }

  /**
   * Either limit may be null when the JSON omits it.
   */
  class PriceRange {
    @Json(name = "lowerLimit") var lowerLimit: Double? = null
    @Json(name = "upperLimit") var upperLimit: Double? = null

    override fun toString(): String {
      return "PriceRange(lowerLimit=$lowerLimit, upperLimit=$upperLimit)"
    }
  }
}
