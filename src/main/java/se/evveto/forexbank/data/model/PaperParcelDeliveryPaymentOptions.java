/*
 * writeToParcel writes the map first and the question list second, and CREATOR reads them in that
 * order before handing both to the constructor. One NamedOption adapter serves both the map values
 * and the list items, so a NamedOption is parcelled the same way wherever it appears.
 */
package se.evveto.forexbank.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import paperparcel.TypeAdapter;
import paperparcel.internal.ListAdapter;
import paperparcel.internal.MapAdapter;
import paperparcel.internal.ParcelableAdapter;
import paperparcel.internal.StaticAdapters;

/**
 * Parcels the methods by key, each NamedOption with its child options, then the questions.
 */
final class PaperParcelDeliveryPaymentOptions {

    @NonNull
    static final TypeAdapter<NamedOption> NAMED_OPTION_PARCELABLE_ADAPTER =
            new ParcelableAdapter<>(null);

    /**
     * Reuses NAMED_OPTION_PARCELABLE_ADAPTER, which must stay declared above this field because
     * static fields initialize in textual order. Entries are written in the iteration order of the
     * map passed in.
     */
    @NonNull
    static final TypeAdapter<Map<String, NamedOption>> STRING_NAMED_OPTION_MAP_ADAPTER =
            new MapAdapter<>(StaticAdapters.STRING_ADAPTER, NAMED_OPTION_PARCELABLE_ADAPTER);

    /**
     * Each question is a NamedOption too, and the questions are written one after another in list
     * order.
     */
    @NonNull
    static final TypeAdapter<List<NamedOption>> NAMED_OPTION_LIST_ADAPTER =
            new ListAdapter<>(NAMED_OPTION_PARCELABLE_ADAPTER);

    @NonNull
    static final Parcelable.Creator<DeliveryPaymentOptions> CREATOR = new Parcelable.Creator<DeliveryPaymentOptions>() {
        @Override
        public DeliveryPaymentOptions createFromParcel(Parcel source) {
            final Map<String, NamedOption> deliveryPaymentMethods = STRING_NAMED_OPTION_MAP_ADAPTER.readFromParcel(source);
            final List<NamedOption> questions = NAMED_OPTION_LIST_ADAPTER.readFromParcel(source);

            return new DeliveryPaymentOptions(deliveryPaymentMethods, questions);
        }

        @Override
        public DeliveryPaymentOptions[] newArray(int size) {
            return new DeliveryPaymentOptions[size];
        }
    };

    private PaperParcelDeliveryPaymentOptions() {}

    static void writeToParcel(@NonNull DeliveryPaymentOptions target, @NonNull Parcel dest, int flags) {
        STRING_NAMED_OPTION_MAP_ADAPTER.writeToParcel(target.getDeliveryPaymentMethods(), dest, flags);
        NAMED_OPTION_LIST_ADAPTER.writeToParcel(target.getQuestions(), dest, flags);
    }
}
