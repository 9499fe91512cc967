/*
 * Holds an order in progress: items added through addItem, the chosen delivery and payment, and
 * customer details, with totals derived again on each read. Equality and hashing depend only on
 * homeCurrencyCode, so two carts with different contents compare equal. Parceling goes through the
 * CREATOR generated by PaperParcel.
 */
package se.evveto.forexbank.data.model

import android.os.Parcelable
import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class CurrencyShoppingCart(
        val homeCurrencyCode: String
) : PaperParcelable {
    var contactInformation: ContactInformation? = null
        set(value) {
            field = value
        }
    var orderItems: MutableList<OrderItem> = mutableListOf()
    var deliveryMethod: DeliveryMethod? = null
        set(value) {
            field = value
        }
    var kycHash: String = ""
        set(value) {
            field = value
        }
    var paymentMethod: String = ""
        set(value) {
            field = value
        }
    var customerIsPep: Boolean? = null

    var citizenships: List<Country> = mutableListOf()

    var shippingFee: Price? = null

    var paymentMethodsAvailable: MutableMap<String, NamedOption>? = mutableMapOf()

    fun addItem(item: OrderItem) {
        this.orderItems.add(item)
    }

    /**
     * Recomputed on each access from the current items, so an empty list gives 0.0.
     */
    val orderValue: Double
        get() = this.orderItems.sumByDouble { it.estimatedPrice }

    /**
     * A missing shipping fee counts as zero: items worth 500.0 with no fee give 500.0, and with a
     * fee of 49.0 give 549.0.
     */
    val totalWithShipping: Double
        get() = orderValue + (shippingFee?.amount ?: 0.0)

    /**
     * True once paymentMethod holds any text, so the default value reads as not selected.
     */
    val isPaymentMethodSelected: Boolean
        get() = paymentMethod.isNullOrEmpty().not()

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is CurrencyShoppingCart -> false
            else -> homeCurrencyCode == other.homeCurrencyCode
        }
    }

    /**
     * Hashes the same single field that equals compares, which keeps equal carts in the same hash
     * bucket.
     */
    override fun hashCode(): Int {
        return homeCurrencyCode.hashCode()
    }

    override fun toString(): String {
        return "CurrencyShoppingCart(homeCurrencyCode='$homeCurrencyCode', contactInformation=$contactInformation, orderItems=$orderItems, deliveryMethod=$deliveryMethod, kycHash='$kycHash', paymentMethod='$paymentMethod', customerIsPep=$customerIsPep, citizenships=$citizenships, shippingFee=$shippingFee, paymentMethodsAvailable=$paymentMethodsAvailable)"
    }

    companion object {
        /**
         * Android reads this static field to rebuild a cart from a Parcel, and it delegates to the
         * class generated by PaperParcel.
         */
        @JvmField val CREATOR: Parcelable.Creator<CurrencyShoppingCart> = PaperParcelCurrencyShoppingCart.CREATOR
    }

}
