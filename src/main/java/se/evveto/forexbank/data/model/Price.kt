/*
 * Pairs an amount with its currency code, and can be parcelled through the creator PaperParcel
 * generates.
 */
package se.evveto.forexbank.data.model

import android.os.Parcelable
import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class Price(
    val amount: Double,
    val currencyCode: String
) : PaperParcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Price> = PaperParcelPrice.CREATOR
    }
}
