/*
 * Converts OrderItem to and from a Parcel as six strings followed by two doubles. writeToParcel
 * and createFromParcel must keep the same order of values, because the Parcel holds only the
 * values and not their names. For example, swapping the two writeDouble calls would make amount
 * and estimatedPrice trade places on read without any error.
 */
package se.evveto.forexbank.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import paperparcel.internal.StaticAdapters;

final class PaperParcelOrderItem {

    @NonNull
    static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {
        @Override
        public OrderItem createFromParcel(Parcel source) {
            final String id = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String currencyCode = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String currencyName = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String countryCode = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String countryName = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String flagCode = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            // The doubles are read raw, after all six strings, to match the two writeDouble calls
            // at the end of writeToParcel.
            final double amount = source.readDouble();
            final double estimatedPrice = source.readDouble();

            return new OrderItem(id, currencyCode, currencyName, countryCode, countryName,
                    flagCode, amount, estimatedPrice);
        }

        @Override
        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };

    private PaperParcelOrderItem() {}

    /**
     * The strings go through the shared string adapter. The two primitive doubles are written
     * directly with writeDouble, in the order createFromParcel reads them back.
     */
    static void writeToParcel(@NonNull OrderItem target, @NonNull Parcel dest, int flags) {
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getId(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getCurrencyCode(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getCurrencyName(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getCountryCode(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getCountryName(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getFlagCode(), dest, flags);
        dest.writeDouble(target.getAmount());
        dest.writeDouble(target.getEstimatedPrice());

    }
}
