/*
 * Models a JSON:API "priceCategory" resource with currency and country codes and a timestamp. It
 * has two to-many links to ExchangeRate resources, one for the from-source direction and one for
 * the to-source direction.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json
import java.util.Date
import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "priceCategory")
class PriceCategory: Resource() {
    @Json(name = "currencyCode") var currencyCode: String? = null
    @Json(name = "countryCode") var countryCode: String? = null
    @Json(name = "timeStamp") var timeStamp: Date? = null
    /**
     * HasMany holds references to ExchangeRate resources. Both links stay null when no
     * relationship is set.
     */
    @Json(name = "fromSourceExchangeRates") var fromSourceExchangeRates: HasMany<ExchangeRate>? = null
    @Json(name = "toSourceExchangeRates") var toSourceExchangeRates: HasMany<ExchangeRate>? = null

    override fun toString(): String {
        return "PriceCategory(currencyCode=$currencyCode, countryCode=$countryCode, timeStamp=$timeStamp, fromSourceExchangeRates=$fromSourceExchangeRates, toSourceExchangeRates=$toSourceExchangeRates)"
    }

}
