/*
 * Holds one currency line of an order, with a mutable amount and estimated price, and can be sent
 * through an Android Parcel by the creator that PaperParcel generates.
 */
package se.evveto.forexbank.data.model

import android.os.Parcelable
import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class OrderItem(
    val id: String,
    val currencyCode: String,
    val currencyName: String,
    val countryCode: String,
    val countryName: String,
    val flagCode: String,
    var amount: Double,
    var estimatedPrice: Double
) : PaperParcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<OrderItem> = PaperParcelOrderItem.CREATOR
    }

    /**
     * Prints every constructor property, with the string ones in quotes.
     */
    override fun toString(): String {
        return "OrderItem(id='$id', currencyCode='$currencyCode', currencyName='$currencyName', " +
            "countryCode='$countryCode', countryName='$countryName', flagCode='$flagCode', " +
            "amount=$amount, estimatedPrice=$estimatedPrice)"
    }
}
