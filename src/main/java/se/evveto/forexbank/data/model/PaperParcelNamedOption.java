/*
 * Converts NamedOption to and from an Android Parcel, one value at a time, so it can be passed
 * between components. writeToParcel and CREATOR.createFromParcel must handle the same six values
 * in the same order: four strings, a Price, then the map of child options. Both directions share
 * the static adapters. The map adapter reuses the NamedOption adapter for its values, so nested
 * child options go through the same Parcelable path as the outer one.
 */
package se.evveto.forexbank.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Map;

import paperparcel.TypeAdapter;
import paperparcel.internal.MapAdapter;
import paperparcel.internal.ParcelableAdapter;
import paperparcel.internal.StaticAdapters;

final class PaperParcelNamedOption {

    @NonNull
    static final TypeAdapter<Price> PRICE_PARCELABLE_ADAPTER =
            new ParcelableAdapter<>(null);

    /**
     * Serves as the value adapter of the map adapter below, so it has to be initialized before
     * that field.
     */
    @NonNull
    static final TypeAdapter<NamedOption> NAMED_OPTION_PARCELABLE_ADAPTER =
            new ParcelableAdapter<>(null);

    @NonNull
    static final TypeAdapter<Map<String, NamedOption>> STRING_NAMED_OPTION_MAP_ADAPTER =
            new MapAdapter<>(StaticAdapters.STRING_ADAPTER, NAMED_OPTION_PARCELABLE_ADAPTER);

    @NonNull
    static final Parcelable.Creator<NamedOption> CREATOR = new Parcelable.Creator<NamedOption>() {
        @Override
        public NamedOption createFromParcel(Parcel source) {
            final String name = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String text = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String subText = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String optionalInfo = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final Price price = PRICE_PARCELABLE_ADAPTER.readFromParcel(source);
            // Each map value is itself a NamedOption, so reading the map recurses into this same
            // layout for every nested child option.
            final Map<String, NamedOption> childOptions = STRING_NAMED_OPTION_MAP_ADAPTER.readFromParcel(source);

            return new NamedOption(name, text, subText, optionalInfo, price, childOptions);
        }

        @Override
        public NamedOption[] newArray(int size) {
            return new NamedOption[size];
        }
    };

    private PaperParcelNamedOption() {}

    /**
     * A Parcel carries no field names, so the order of these calls is the format itself. A new
     * field has to be added at the same position in createFromParcel, or every value after it is
     * read into the wrong variable.
     */
    static void writeToParcel(@NonNull NamedOption target, @NonNull Parcel dest, int flags) {
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getName(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getText(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getSubText(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getOptionalInfo(), dest, flags);
        PRICE_PARCELABLE_ADAPTER.writeToParcel(target.getPrice(), dest, flags);
        STRING_NAMED_OPTION_MAP_ADAPTER.writeToParcel(target.getChildOptions(), dest, flags);
    }
}
