/*
 * Maps a JSON:API createdOrder resource to three string attributes read from JSON keys of the same
 * name, each starting empty.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "createdOrder")
data class BankIdInitResponse(
    @Json(name = "qrCode")
    var qrCode: String = "",
    @Json(name = "autoStartToken")
    var autoStartToken: String = "",
    @Json(name = "orderId")
    var orderId: String = ""
) : Resource()
