/*
 * CREATOR and writeToParcel are two halves of one format: writeToParcel puts an int and then a
 * string into the Parcel, and CREATOR reads them back in that order to call the Alternative
 * constructor. A Parcel holds no field names, so both sides must change together.
 */
package se.evveto.forexbank.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import paperparcel.internal.StaticAdapters;

/**
 * Parcels an Alternative as its id followed by its text.
 */
final class PaperParcelAlternative {

    @NonNull
    static final Parcelable.Creator<Alternative> CREATOR = new Parcelable.Creator<Alternative>() {
        @Override
        public Alternative createFromParcel(Parcel source) {
            final int id = source.readInt();
            final String text = StaticAdapters.STRING_ADAPTER.readFromParcel(source);

            return new Alternative(id, text);
        }

        @Override
        public Alternative[] newArray(int size) {
            return new Alternative[size];
        }
    };

    private PaperParcelAlternative() {}

    static void writeToParcel(@NonNull Alternative target, @NonNull Parcel dest, int flags) {
        dest.writeInt(target.getId());
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getText(), dest, flags);
    }
}
