/*
 * Holds a popularity rank read from a JSON meta object, null until set.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

class PopularityRankMeta {
    @Json(name = "popularityRank") var popularityRank: Int? = null

    override fun toString(): String {
        return "PopularityRankMeta(popularityRank=$popularityRank)"
    }

}
