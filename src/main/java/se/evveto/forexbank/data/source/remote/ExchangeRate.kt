/*
 * Maps a JSON:API resource of type exchangeRate onto a rate between a source and a target currency
 * code.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "exchangeRate")
class ExchangeRate : Resource() {
    /**
     * Nullable with no numeric default, so a rate that is never set stays null rather than zero.
     */
    @Json(name = "rate")
    var rate: Double? = null

    @Json(name = "sourceCurrencyCode")
    var sourceCurrencyCode: String? = null

    @Json(name = "targetCurrencyCode")
    var targetCurrencyCode: String? = null

    override fun toString(): String {
        return "ExchangeRate(rate=$rate, sourceCurrencyCode=$sourceCurrencyCode, targetCurrencyCode=$targetCurrencyCode)"
    }
}
