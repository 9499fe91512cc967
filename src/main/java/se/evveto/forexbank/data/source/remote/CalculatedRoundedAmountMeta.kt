/*
 * Holds two amounts that Moshi reads from JSON. Each one stays null until it is set, so callers
 * must handle a missing value. toString lists the target amount before the source amount.
 */
package se.evveto.forexbank.data.source.remote

import com.squareup.moshi.Json

class CalculatedRoundedAmountMeta {
    @Json(name = "resultingSourceCurrencyAmount")
    var resultingSourceCurrencyAmount: Double? = null

    @Json(name = "resultingTargetCurrencyAmount")
    var resultingTargetCurrencyAmount: Double? = null

    override fun toString(): String {
        return "CalculatedRoundedAmountMeta(resultingTargetCurrencyAmount=$resultingTargetCurrencyAmount, " +
                "resultingSourceCurrencyAmount=$resultingSourceCurrencyAmount)"
    }
}
