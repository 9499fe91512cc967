/*
 * Wraps several questionnaires so they can be parcelled together and checked for completion as
 * one.
 */
package se.evveto.forexbank.data.model

import android.os.Parcelable
import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class KYCQuestionnaireList(val questionnaireList: MutableList<KYCQuestionnaire> = arrayListOf()) : PaperParcelable {
    /**
     * An empty list counts as completed.
     */
    fun isCompleted() = questionnaireList.all { it.isCompleted() }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<KYCQuestionnaireList> = PaperParcelKYCQuestionnaireList.CREATOR
    }
}
