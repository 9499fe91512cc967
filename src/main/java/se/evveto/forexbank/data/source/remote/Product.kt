/*
 * Models a JSON:API resource of type product, read with Moshi through the jsonapi2 library. Its
 * scalar and map attributes default to null, and countries is a to-many relationship to Country
 * resources.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json
import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "product")
class Product : Resource() {

    @Json(name = "availableForOnlinePurchase")
    var availableForOnlinePurchase: Map<String, Boolean>? = null

    @Json(name = "countries")
    var countries: HasMany<Country>? = null

    @Json(name = "currencyCode")
    var currencyCode: String? = null

    @Json(name = "flagCode")
    var flagCode: String? = null

    @Json(name = "name")
    var name: String? = null

    @Json(name = "names")
    var names: Map<String, String>? = null

    /**
     * Defaults to an empty array rather than null, so callers can iterate over it without a null
     * check.
     */
    @Json(name = "denominations")
    var denominations: IntArray = IntArray(0)

    override fun toString(): String {
        // contentToString prints the array's elements, where plain interpolation would print only
        // its identity; availableForOnlinePurchase is left out.
        return "Product(currencyCode=$currencyCode, flagCode=$flagCode, name=$name, names=$names, countries=$countries, denominations=${denominations.contentToString()})"
    }
}
