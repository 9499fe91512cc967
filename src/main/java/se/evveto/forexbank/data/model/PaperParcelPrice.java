/*
 * Converts Price to and from a Parcel as its amount followed by its currency code. For example,
 * 12.5 and "SEK" are written as a double and then a string, and createFromParcel reads them back
 * in that same order.
 */
package se.evveto.forexbank.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import paperparcel.internal.StaticAdapters;

final class PaperParcelPrice {

    @NonNull
    static final Parcelable.Creator<Price> CREATOR = new Parcelable.Creator<Price>() {
        @Override
        public Price createFromParcel(Parcel source) {
            final double amount = source.readDouble();
            final String currencyCode = StaticAdapters.STRING_ADAPTER.readFromParcel(source);

            return new Price(amount, currencyCode);
        }

        @Override
        public Price[] newArray(int size) {
            return new Price[size];
        }
    };

    private PaperParcelPrice() {}

    static void writeToParcel(@NonNull Price target, @NonNull Parcel dest, int flags) {
        dest.writeDouble(target.getAmount());
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getCurrencyCode(), dest, flags);
    }
}
