package se.evveto.forexbank.data.model

import android.os.Parcelable
import paperparcel.PaperParcel
import paperparcel.PaperParcelable

/**
 * Delivery and payment options.
 * @param deliveryPaymentMethods delivery and payment methods by key, each with its own childOptions
 * @param questions options to present alongside the methods
 */
@PaperParcel
data class DeliveryPaymentOptions(
        val deliveryPaymentMethods: MutableMap<String, NamedOption> = mutableMapOf(),
        val questions: List<NamedOption> = arrayListOf()) : PaperParcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<DeliveryPaymentOptions> = PaperParcelDeliveryPaymentOptions.CREATOR
    }
}
