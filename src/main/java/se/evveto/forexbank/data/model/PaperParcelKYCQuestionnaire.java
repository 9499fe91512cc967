/*
 * Pairs a writer and a Creator for KYCQuestionnaire that share one sequence. First comes the
 * question list, through a list adapter built on a Question adapter, and then formId, productId
 * and productType as strings. CREATOR reads that sequence back and passes the four values to the
 * constructor by position.
 */
package se.evveto.forexbank.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

import paperparcel.TypeAdapter;
import paperparcel.internal.ListAdapter;
import paperparcel.internal.ParcelableAdapter;
import paperparcel.internal.StaticAdapters;

/**
 * Parcels a KYCQuestionnaire: the questions, with their selected answers, then the three strings.
 */
final class PaperParcelKYCQuestionnaire {

    @NonNull
    static final TypeAdapter<Question> QUESTION_PARCELABLE_ADAPTER =
            new ParcelableAdapter<>(null);

    /**
     * Wraps QUESTION_PARCELABLE_ADAPTER, which is declared just above because static fields
     * initialize in textual order. Every Question goes through it in list order.
     */
    @NonNull
    static final TypeAdapter<List<Question>> QUESTION_LIST_ADAPTER =
            new ListAdapter<>(QUESTION_PARCELABLE_ADAPTER);

    @NonNull
    static final Parcelable.Creator<KYCQuestionnaire> CREATOR = new Parcelable.Creator<KYCQuestionnaire>() {
        @Override
        public KYCQuestionnaire createFromParcel(Parcel source) {
            final List<Question> questions = QUESTION_LIST_ADAPTER.readFromParcel(source);
            // The three strings follow the list, so the whole list has to be read first. All three
            // are Strings, so swapping two of them still compiles.
            final String formId = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String productId = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String productType = StaticAdapters.STRING_ADAPTER.readFromParcel(source);

            return new KYCQuestionnaire(questions, formId, productId, productType);
        }

        @Override
        public KYCQuestionnaire[] newArray(int size) {
            return new KYCQuestionnaire[size];
        }
    };

    private PaperParcelKYCQuestionnaire() {}

    static void writeToParcel(@NonNull KYCQuestionnaire target, @NonNull Parcel dest, int flags) {
        QUESTION_LIST_ADAPTER.writeToParcel(target.getQuestions(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getFormId(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getProductId(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getProductType(), dest, flags);
    }
}
