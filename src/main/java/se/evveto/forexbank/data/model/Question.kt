/*
 * Holds a question's text and alternatives, plus a mutable, nullable selected answer id, and can
 * be parcelled through PaperParcel's generated creator.
 */
package se.evveto.forexbank.data.model

import android.os.Parcelable
import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class Question(
    val id: Int,
    val text: String,
    val alternatives: List<Alternative>,
    var selectedAnswerId: Int?
) : PaperParcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Question> = PaperParcelQuestion.CREATOR
    }
}
