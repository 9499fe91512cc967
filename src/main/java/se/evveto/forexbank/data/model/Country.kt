/*
 * Describes a country by its code, flag code and name, made parcelable through PaperParcel's
 * generated CREATOR.
 */
package se.evveto.forexbank.data.model

import android.os.Parcelable

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class Country(
    val countryCode: String,
    val flagCode: String,
    val name: String
) : PaperParcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Country> = PaperParcelCountry.CREATOR
    }
}
