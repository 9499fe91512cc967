/*
 * Wraps the errors array of a response body and defaults to an empty list.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

data class Errors(
    @Json(name = "errors")     val errors: List<Error> = ArrayList()
)
