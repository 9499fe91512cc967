/*
 * Writes one CurrencyShoppingCart into a Parcel and rebuilds it from one, with an adapter for each
 * kind of value that is not a plain string or boolean. writeToParcel and createFromParcel walk the
 * same ten values in the same order. The home currency code comes first because the constructor
 * takes it, and the other nine go back through setters on the new cart. The six adapter fields are
 * created once, when the class loads, and every call shares them.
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
import paperparcel.internal.Utils;

/**
 * Parcels the whole cart: the home currency of the constructor and then every body var, because
 * the checkout state travels between the screens in the cart alone. Nested models go through
 * their own creators; nullable values are written with a null marker.
 */
final class PaperParcelCurrencyShoppingCart {

    @NonNull
    static final TypeAdapter<ContactInformation> CONTACT_INFORMATION_PARCELABLE_ADAPTER =
            new ParcelableAdapter<>(null);

    /**
     * Wraps a per-item adapter, so each OrderItem in the list is handled the same way as the
     * single nested models above it.
     */
    @NonNull
    static final TypeAdapter<List<OrderItem>> ORDER_ITEM_LIST_ADAPTER =
            new ListAdapter<>(new ParcelableAdapter<OrderItem>(null));

    @NonNull
    static final TypeAdapter<DeliveryMethod> DELIVERY_METHOD_PARCELABLE_ADAPTER =
            new ParcelableAdapter<>(null);

    @NonNull
    static final TypeAdapter<List<Country>> COUNTRY_LIST_ADAPTER =
            new ListAdapter<>(new ParcelableAdapter<Country>(null));

    @NonNull
    static final TypeAdapter<Price> PRICE_PARCELABLE_ADAPTER =
            new ParcelableAdapter<>(null);

    /**
     * Keys go through the plain string adapter and values through a NamedOption adapter.
     * PaperParcelDeliveryPaymentOptions has a map of the same shape but keeps its own adapter
     * instances.
     */
    @NonNull
    static final TypeAdapter<Map<String, NamedOption>> STRING_NAMED_OPTION_MAP_ADAPTER =
            new MapAdapter<>(StaticAdapters.STRING_ADAPTER, new ParcelableAdapter<NamedOption>(null));

    @NonNull
    static final Parcelable.Creator<CurrencyShoppingCart> CREATOR = new Parcelable.Creator<CurrencyShoppingCart>() {
        @Override
        public CurrencyShoppingCart createFromParcel(Parcel source) {
            // Reads follow the write order below.
            final CurrencyShoppingCart cart =
                    new CurrencyShoppingCart(StaticAdapters.STRING_ADAPTER.readFromParcel(source));
            cart.setContactInformation(CONTACT_INFORMATION_PARCELABLE_ADAPTER.readFromParcel(source));
            cart.setOrderItems(ORDER_ITEM_LIST_ADAPTER.readFromParcel(source));
            cart.setDeliveryMethod(DELIVERY_METHOD_PARCELABLE_ADAPTER.readFromParcel(source));
            cart.setKycHash(StaticAdapters.STRING_ADAPTER.readFromParcel(source));
            cart.setPaymentMethod(StaticAdapters.STRING_ADAPTER.readFromParcel(source));
            // customerIsPep and paymentMethodsAvailable are the only values read through
            // Utils.readNullable, matching the two Utils.writeNullable calls. Reading either one
            // with its bare adapter would take the null marker as data and shift every later read.
            cart.setCustomerIsPep(Utils.readNullable(source, StaticAdapters.BOOLEAN_ADAPTER));
            cart.setCitizenships(COUNTRY_LIST_ADAPTER.readFromParcel(source));
            cart.setShippingFee(PRICE_PARCELABLE_ADAPTER.readFromParcel(source));
            cart.setPaymentMethodsAvailable(Utils.readNullable(source, STRING_NAMED_OPTION_MAP_ADAPTER));

            return cart;
        }

        @Override
        public CurrencyShoppingCart[] newArray(int size) {
            return new CurrencyShoppingCart[size];
        }
    };

    private PaperParcelCurrencyShoppingCart() {}

    /**
     * The home currency code must be written first, because createFromParcel needs it to construct
     * the cart before any setter can run.
     */
    static void writeToParcel(@NonNull CurrencyShoppingCart target, @NonNull Parcel dest, int flags) {
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getHomeCurrencyCode(), dest, flags);
        CONTACT_INFORMATION_PARCELABLE_ADAPTER.writeToParcel(target.getContactInformation(), dest, flags);
        ORDER_ITEM_LIST_ADAPTER.writeToParcel(target.getOrderItems(), dest, flags);
        DELIVERY_METHOD_PARCELABLE_ADAPTER.writeToParcel(target.getDeliveryMethod(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getKycHash(), dest, flags);
        StaticAdapters.STRING_ADAPTER.writeToParcel(target.getPaymentMethod(), dest, flags);
        Utils.writeNullable(target.getCustomerIsPep(), dest, flags, StaticAdapters.BOOLEAN_ADAPTER);
        COUNTRY_LIST_ADAPTER.writeToParcel(target.getCitizenships(), dest, flags);
        PRICE_PARCELABLE_ADAPTER.writeToParcel(target.getShippingFee(), dest, flags);
        // A new cart field needs a write here and a read at the same position in createFromParcel.
        // If it is written with writeNullable, it must be read with readNullable.
        Utils.writeNullable(target.getPaymentMethodsAvailable(), dest, flags, STRING_NAMED_OPTION_MAP_ADAPTER);
    }
}
