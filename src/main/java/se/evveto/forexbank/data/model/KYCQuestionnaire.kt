/*
 * Questionnaire tied to a form and product by identifiers, parcelable through PaperParcel's
 * generated code.
 */
package se.evveto.forexbank.data.model

import android.os.Parcelable
import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class KYCQuestionnaire(val questions: List<Question>,
                            val formId: String,
                            val productId: String,
                            val productType: String) : PaperParcelable {
    /**
     * True once every question has a selected answer id; an empty question list also counts as
     * completed.
     */
    fun isCompleted() = questions.all { it.selectedAnswerId != null }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<KYCQuestionnaire> = PaperParcelKYCQuestionnaire.CREATOR
    }
}
