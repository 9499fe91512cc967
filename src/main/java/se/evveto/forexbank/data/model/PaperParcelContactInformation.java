/*
 * writeToParcel and CREATOR mirror each other: six string writes, then six string reads that
 * become the constructor's arguments. Every field is a String, so a reordered read still compiles.
 * A swapped pair such as zipCode and city would then land in each other's fields without any
 * error.
 */
package se.evveto.forexbank.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import paperparcel.internal.StaticAdapters;

/**
 * Parcels ContactInformation as its six strings, in constructor order.
 */
final class PaperParcelContactInformation {

    @NonNull
    static final Parcelable.Creator<ContactInformation> CREATOR = new Parcelable.Creator<ContactInformation>() {
        @Override
        public ContactInformation createFromParcel(Parcel source) {
            // The reads run in the same order as the writes in writeToParcel, fullName first and
            // phoneNumber last. A field added to ContactInformation needs a write and a read at
            // the same position.
            final String fullName = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String streetAddress = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String zipCode = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String city = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String email = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String phoneNumber = StaticAdapters.STRING_ADAPTER.readFromParcel(source);

            // The arguments go to the constructor by position, so they must follow its parameter
            // list as well as the write order.
            return new ContactInformation(fullName, streetAddress, zipCode, city, email, phoneNumber);
        }

        @Override
        public ContactInformation[] newArray(int size) {
            return new ContactInformation[size];
        }
    };

    private PaperParcelContactInformation() {}

    static void writeToParcel(@NonNull ContactInformation target, @NonNull Parcel dest, int flags) {
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getFullName(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getStreetAddress(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getZipCode(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getCity(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getEmail(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getPhoneNumber(), dest, flags);
    }
}
