/*
 * The whole list of questionnaires travels as one value. writeToParcel hands getQuestionnaireList
 * to a list adapter, and CREATOR reads the list back and gives it to the KYCQuestionnaireList
 * constructor. Each element goes through a KYCQuestionnaire adapter.
 */
package se.evveto.forexbank.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

import paperparcel.TypeAdapter;
import paperparcel.internal.ListAdapter;
import paperparcel.internal.ParcelableAdapter;

/**
 * Parcels the questionnaires in order; the list read back is an ArrayList, so it can still grow.
 */
final class PaperParcelKYCQuestionnaireList {

    /**
     * A single adapter instance, built when the class loads and used in both directions. The
     * elements keep the order of the list that was written.
     */
    @NonNull
    static final TypeAdapter<List<KYCQuestionnaire>> KYC_QUESTIONNAIRE_LIST_ADAPTER =
            new ListAdapter<>(new ParcelableAdapter<KYCQuestionnaire>(null));

    @NonNull
    static final Parcelable.Creator<KYCQuestionnaireList> CREATOR = new Parcelable.Creator<KYCQuestionnaireList>() {
        @Override
        public KYCQuestionnaireList createFromParcel(Parcel source) {
            return new KYCQuestionnaireList(KYC_QUESTIONNAIRE_LIST_ADAPTER.readFromParcel(source));
        }

        @Override
        public KYCQuestionnaireList[] newArray(int size) {
            return new KYCQuestionnaireList[size];
        }
    };

    private PaperParcelKYCQuestionnaireList() {}

    static void writeToParcel(@NonNull KYCQuestionnaireList target, @NonNull Parcel dest, int flags) {
        KYC_QUESTIONNAIRE_LIST_ADAPTER.writeToParcel(target.getQuestionnaireList(), dest, flags);
    }
}
