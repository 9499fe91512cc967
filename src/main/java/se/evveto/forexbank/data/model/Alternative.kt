/*
 * Pairs an id with a text, made parcelable through PaperParcel's generated CREATOR.
 */
package se.evveto.forexbank.data.model

import android.os.Parcelable

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class Alternative(
    val id: Int,
    val text: String
) : PaperParcelable {
    companion object {
        /**
         * Exposes CREATOR as the static field that Android's Parcel looks up.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Alternative> = PaperParcelAlternative.CREATOR
    }
}
