/*
 * Maps a JSON:API bankIdOrder resource to the status, hintCode and completionDataId strings, each
 * starting empty until read from the JSON.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "bankIdOrder")
data class BankIdStatus(
    @Json(name = "status")
    var status: String = "",
    @Json(name = "hintCode")
    var hintCode: String = "",
    @Json(name = "completionDataId")
    var completionDataId: String = ""
): Resource()
