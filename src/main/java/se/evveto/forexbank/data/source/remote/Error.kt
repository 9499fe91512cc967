/*
 * Holds one error entry from a response; every field defaults to an empty string, so it can be
 * built with no arguments.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

data class Error(
    @Json(name = "id")         var id: String = "",
    @Json(name = "status")     var status: String = "",
    @Json(name = "code")       var code: String = "",
    @Json(name = "title")      var title: String = "",
    @Json(name = "detail")     var detail: String = ""
)
