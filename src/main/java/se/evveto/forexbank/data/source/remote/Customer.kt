/*
 * Maps a JSON:API resource of type customer onto a Kotlin object, whose name and nested address
 * attributes Moshi fills through the jsonapi2 library.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "customer")
class Customer: Resource() {
    @Json(name = "name")
    var name = ""

    /**
     * Stays null when the resource carries no address, so callers must check it before reading its
     * fields.
     */
    @Json(name = "address")
    var address: Address? = null

    override fun toString(): String {
        return "Customer(name='$name', address=$address)"
    }

    data class Address(
        @Json(name = "street")
        var street: String = "",
        @Json(name = "countryCode")
        var countryCode: String = "",
        @Json(name = "city")
        var city: String = "",
        @Json(name = "zipCode")
        var zipCode: String = "",
        @Json(name = "addressType")
        var addressType: String = ""
    )
}
