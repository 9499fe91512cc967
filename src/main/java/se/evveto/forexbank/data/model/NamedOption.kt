/*
 * Labelled option, optionally priced, whose childOptions map nests further options by key, forming
 * a tree.
 */
package se.evveto.forexbank.data.model

import android.os.Parcelable
import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class NamedOption(val name: String,
                       val text: String,
                       val subText: String? = null,
                       val optionalInfo: String? = null,
                       val price: Price? = null,
                       val childOptions: MutableMap<String, NamedOption> = mutableMapOf()) : PaperParcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<NamedOption> = PaperParcelNamedOption.CREATOR
    }
}
