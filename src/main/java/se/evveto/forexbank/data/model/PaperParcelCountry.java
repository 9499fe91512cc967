/*
 * CREATOR rebuilds a Country from three strings, read in the order writeToParcel wrote them:
 * countryCode, flagCode, name. All three are Strings, so swapping two reads or two writes still
 * compiles but puts, for example, the flag code into the country code.
 */
package se.evveto.forexbank.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import paperparcel.internal.StaticAdapters;

/**
 * Parcels a Country as its three strings, in constructor order.
 */
final class PaperParcelCountry {

    @NonNull
    static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel source) {
            final String countryCode = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String flagCode = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String name = StaticAdapters.STRING_ADAPTER.readFromParcel(source);

            return new Country(countryCode, flagCode, name);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    private PaperParcelCountry() {}

    /**
     * Every read in CREATOR depends on this write order. A new field goes at the same position on
     * both sides.
     */
    static void writeToParcel(@NonNull Country target, @NonNull Parcel dest, int flags) {
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getCountryCode(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getFlagCode(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getName(), dest, flags);
    }
}
