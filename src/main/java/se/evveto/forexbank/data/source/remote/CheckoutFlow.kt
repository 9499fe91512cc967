/*
 * Maps a JSON:API checkoutFlow resource to a market string and a map from string keys to
 * CheckoutState. In each CheckoutState, childStates is a list of strings and metaInformation is a
 * map whose values may be of any JSON type. The map and the list start empty, not null.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "checkoutFlow")
class CheckoutFlow : Resource() {

    @Json(name = "market")
    var market: String? = null

    @Json(name = "states")
    var states: Map<String, CheckoutState> = HashMap()

    class CheckoutState {
        @Json(name = "childStates")
        var childStates: List<String> = ArrayList()

        @Json(name = "metaInformation")
        var metaInformation: Map<String, Any> = HashMap()

        override fun toString(): String {
            return "CheckoutState(childStates=$childStates, metaInformation=$metaInformation)"
        }
    }
}
