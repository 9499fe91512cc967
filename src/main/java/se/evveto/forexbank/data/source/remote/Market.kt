/*
 * Maps a JSON:API currencyMarket resource: a country code, a HasMany link to Product resources,
 * and three Limit amounts for order and reservation bounds.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json
import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "currencyMarket")
class Market: Resource(){

    @Json(name = "countryCode")
    var countryCode: String? = null
    @Json(name = "popularProducts") val popularProducts: HasMany<Product>? = null
    @Json(name = "minimumOrderValue") var minimumOrderValue: Limit? = null
    @Json(name = "maximumOrderValue") var maximumOrderValue: Limit? = null
    @Json(name = "maximumReservationValue") var maximumReservationValue: Limit? = null

    /**
     * Written by hand since Market is not a data class.
     */
    override fun toString(): String {
        return "Market(countryCode=$countryCode, popularProducts=$popularProducts, minimumOrderValue=$minimumOrderValue, maximumOrderValue=$maximumOrderValue, maximumReservationValue=$maximumReservationValue)"
    }

    /**
     * Unlike Market's fields, amount and currencyCode are non-null with no defaults.
     */
    data class Limit(@Json(name = "amount")val amount: Double, @Json(name= "currencyCode")val currencyCode: String)



}
