/*
 * Mutable contact details, with every field defaulting to an empty string, made parcelable through
 * PaperParcel.
 */
package se.evveto.forexbank.data.model

import android.os.Parcelable

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class ContactInformation(
    var fullName: String = "",
    var streetAddress: String = "",
    var zipCode: String = "",
    var city: String = "",
    var email: String = "",
    var phoneNumber: String = ""
) : PaperParcelable {
    companion object {
        /**
         * Exposes CREATOR as a static field, not as a companion getter.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ContactInformation> = PaperParcelContactInformation.CREATOR
    }
}
