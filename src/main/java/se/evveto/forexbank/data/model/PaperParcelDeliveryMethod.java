/*
 * Flattens a DeliveryMethod into eleven values and rebuilds it from them: four strings, the
 * requested date, a completion flag and five registered-address strings. writeToParcel and
 * createFromParcel keep the same sequence, and the values read go to the constructor by position.
 * The date adapter is one static instance that every call shares.
 */
package se.evveto.forexbank.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Date;

import paperparcel.TypeAdapter;
import paperparcel.internal.SerializableAdapter;
import paperparcel.internal.StaticAdapters;

/**
 * Parcels a DeliveryMethod field by field in constructor order; the requested date travels as a
 * Serializable, which also carries null.
 */
final class PaperParcelDeliveryMethod {

    /**
     * Date is not Parcelable, which is why it takes the Serializable route.
     */
    @NonNull
    static final TypeAdapter<Date> DATE_SERIALIZABLE_ADAPTER = new SerializableAdapter<>();

    @NonNull
    static final Parcelable.Creator<DeliveryMethod> CREATOR = new Parcelable.Creator<DeliveryMethod>() {
        @Override
        public DeliveryMethod createFromParcel(Parcel source) {
            final String storeId = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String storeDescription = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String deliveryMethodId = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String deliveryMethodName = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final Date requestedDate = DATE_SERIALIZABLE_ADAPTER.readFromParcel(source);
            // The flag travels as an int: writeToParcel puts 1 for true and 0 for false. Only 1
            // reads back as true, so any other int gives false.
            final boolean isCompleted = source.readInt() == 1;
            final String registeredName = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String registeredStreet = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String registeredCity = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String registeredZip = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
            final String registeredCountryCode = StaticAdapters.STRING_ADAPTER.readFromParcel(source);

            // This call has eleven positional arguments, and nine of them are Strings. The
            // constructor's parameter order must match this list, or values such as registeredCity
            // and registeredZip swap places without a compile error.
            return new DeliveryMethod(storeId, storeDescription, deliveryMethodId, deliveryMethodName,
                    requestedDate, isCompleted, registeredName, registeredStreet, registeredCity,
                    registeredZip, registeredCountryCode);
        }

        @Override
        public DeliveryMethod[] newArray(int size) {
            return new DeliveryMethod[size];
        }
    };

    private PaperParcelDeliveryMethod() {}

    static void writeToParcel(@NonNull DeliveryMethod target, @NonNull Parcel dest, int flags) {
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getStoreId(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getStoreDescription(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getDeliveryMethodId(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getDeliveryMethodName(), dest, flags);
        // The date sits between the delivery method name and the flag. Moving it on only one side
        // would misalign every value read after it.
        DATE_SERIALIZABLE_ADAPTER.writeToParcel(target.getRequestedDate(), dest, flags);
        dest.writeInt(target.isCompleted() ? 1 : 0);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getRegisteredName(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getRegisteredStreet(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getRegisteredCity(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getRegisteredZip(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getRegisteredCountryCode(), dest, flags);
    }
}
