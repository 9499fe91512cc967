/*
 * Converts DestinationCurrency to and from an Android Parcel by writing nineteen fields in a fixed
 * order and reading them back in the same order into the constructor. Strings go through the
 * string adapter, and the optional rank and the eight price bounds go through nullable wrappers.
 * The denominations go through an int-array adapter and the two flags are written as ints. Reads
 * and writes must match field by field and type by type, because one mismatch corrupts every value
 * that follows it.
 */
package se.evveto.forexbank.data.source.local;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import paperparcel.internal.StaticAdapters;
import paperparcel.internal.Utils;

/**
 * Generated file for DestinationCurrency class. <br>
 */
@SuppressWarnings(value = "unchecked")
final class PaperParcelDestinationCurrency {
	@SuppressWarnings(value = "hiding")
	@NonNull
	static final Parcelable.Creator<se.evveto.forexbank.data.source.local.DestinationCurrency> CREATOR = new Parcelable.Creator<se.evveto.forexbank.data.source.local.DestinationCurrency>() {
		// Each read consumes exactly what the matching call in writeToParcel produced, in the same
		// sequence, and the results feed the nineteen-argument constructor in that order.
		public se.evveto.forexbank.data.source.local.DestinationCurrency createFromParcel(Parcel parcel) {
			String destinationName$destinationName;
			destinationName$destinationName = StaticAdapters.STRING_ADAPTER.readFromParcel(parcel);
			String countryCode$countryCode;
			countryCode$countryCode = StaticAdapters.STRING_ADAPTER.readFromParcel(parcel);
			String countryName$countryName;
			countryName$countryName = StaticAdapters.STRING_ADAPTER.readFromParcel(parcel);
			String countryFlagCode$countryFlagCode;
			countryFlagCode$countryFlagCode = StaticAdapters.STRING_ADAPTER.readFromParcel(parcel);
			String currencyFlagCode$currencyFlagCode;
			currencyFlagCode$currencyFlagCode = StaticAdapters.STRING_ADAPTER.readFromParcel(parcel);
			String currencyCode$currencyCode;
			currencyCode$currencyCode = StaticAdapters.STRING_ADAPTER.readFromParcel(parcel);
			String currencyName$currencyName;
			currencyName$currencyName = StaticAdapters.STRING_ADAPTER.readFromParcel(parcel);
			Integer popularityRank$popularityRank;
			// readNullable pairs with Utils.writeNullable, which writes a null marker before the
			// value. This way a null rank comes back as null rather than as a number.
			popularityRank$popularityRank = Utils.readNullable(parcel, StaticAdapters.INTEGER_ADAPTER);
			int [] denominations$denominations;
			// The whole array is read as one adapter value, matching the single INT_ARRAY_ADAPTER
			// write of getDenominations.
			denominations$denominations = StaticAdapters.INT_ARRAY_ADAPTER.readFromParcel(parcel);
			Double restaurantMin$restaurantMin;
			// The eight price bounds come as min then max for restaurant, taxi, drink and cafe,
			// each optional and read the same way. Swapping two of them would raise no error and
			// would silently mix up values of the same type.
			restaurantMin$restaurantMin = Utils.readNullable(parcel, StaticAdapters.DOUBLE_ADAPTER);
			Double restaurantMax$restaurantMax;
			restaurantMax$restaurantMax = Utils.readNullable(parcel, StaticAdapters.DOUBLE_ADAPTER);
			Double taxiMin$taxiMin;
			taxiMin$taxiMin = Utils.readNullable(parcel, StaticAdapters.DOUBLE_ADAPTER);
			Double taxiMax$taxiMax;
			taxiMax$taxiMax = Utils.readNullable(parcel, StaticAdapters.DOUBLE_ADAPTER);
			Double drinkMin$drinkMin;
			drinkMin$drinkMin = Utils.readNullable(parcel, StaticAdapters.DOUBLE_ADAPTER);
			Double drinkMax$drinkMax;
			drinkMax$drinkMax = Utils.readNullable(parcel, StaticAdapters.DOUBLE_ADAPTER);
			Double cafeMin$cafeMin;
			cafeMin$cafeMin = Utils.readNullable(parcel, StaticAdapters.DOUBLE_ADAPTER);
			Double cafeMax$cafeMax;
			cafeMax$cafeMax = Utils.readNullable(parcel, StaticAdapters.DOUBLE_ADAPTER);
			boolean isPrimary$isPrimary;
			// Booleans are sent as ints: 1 reads as true and any other value as false, so the 1 or
			// 0 written by writeToParcel comes back unchanged.
			isPrimary$isPrimary = parcel.readInt() == 1;
			boolean isScarce$isScarce;
			isScarce$isScarce = parcel.readInt() == 1;
			return new se.evveto.forexbank.data.source.local.DestinationCurrency(
					destinationName$destinationName,
					countryCode$countryCode,
					countryName$countryName,
					countryFlagCode$countryFlagCode,
					currencyFlagCode$currencyFlagCode,
					currencyCode$currencyCode,
					currencyName$currencyName,
					popularityRank$popularityRank,
					denominations$denominations,
					restaurantMin$restaurantMin,
					restaurantMax$restaurantMax,
					taxiMin$taxiMin,
					taxiMax$taxiMax,
					drinkMin$drinkMin,
					drinkMax$drinkMax,
					cafeMin$cafeMin,
					cafeMax$cafeMax,
					isPrimary$isPrimary,
					isScarce$isScarce);
		}

		@Override
		public se.evveto.forexbank.data.source.local.DestinationCurrency[] newArray(int size) {
			return new se.evveto.forexbank.data.source.local.DestinationCurrency[size];
		}
	};

	private PaperParcelDestinationCurrency() {
	}

	@SuppressWarnings(value = "unused")
	static void writeToParcel(@NonNull se.evveto.forexbank.data.source.local.DestinationCurrency value, @NonNull Parcel parcel, int flags) {
		StaticAdapters.STRING_ADAPTER.writeToParcel(value.getDestinationName(), parcel, flags);
		StaticAdapters.STRING_ADAPTER.writeToParcel(value.getCountryCode(), parcel, flags);
		StaticAdapters.STRING_ADAPTER.writeToParcel(value.getCountryName(), parcel, flags);
		StaticAdapters.STRING_ADAPTER.writeToParcel(value.getCountryFlagCode(), parcel, flags);
		StaticAdapters.STRING_ADAPTER.writeToParcel(value.getCurrencyFlagCode(), parcel, flags);
		StaticAdapters.STRING_ADAPTER.writeToParcel(value.getCurrencyCode(), parcel, flags);
		StaticAdapters.STRING_ADAPTER.writeToParcel(value.getCurrencyName(), parcel, flags);
		// writeNullable marks whether a value follows, so the reader can tell a missing rank from
		// a present one.
		Utils.writeNullable(value.getPopularityRank(), parcel, flags, StaticAdapters.INTEGER_ADAPTER);
		StaticAdapters.INT_ARRAY_ADAPTER.writeToParcel(value.getDenominations(), parcel, flags);
		Utils.writeNullable(value.getRestaurantMin(), parcel, flags, StaticAdapters.DOUBLE_ADAPTER);
		Utils.writeNullable(value.getRestaurantMax(), parcel, flags, StaticAdapters.DOUBLE_ADAPTER);
		Utils.writeNullable(value.getTaxiMin(), parcel, flags, StaticAdapters.DOUBLE_ADAPTER);
		Utils.writeNullable(value.getTaxiMax(), parcel, flags, StaticAdapters.DOUBLE_ADAPTER);
		Utils.writeNullable(value.getDrinkMin(), parcel, flags, StaticAdapters.DOUBLE_ADAPTER);
		Utils.writeNullable(value.getDrinkMax(), parcel, flags, StaticAdapters.DOUBLE_ADAPTER);
		Utils.writeNullable(value.getCafeMin(), parcel, flags, StaticAdapters.DOUBLE_ADAPTER);
		Utils.writeNullable(value.getCafeMax(), parcel, flags, StaticAdapters.DOUBLE_ADAPTER);
		// Writes 1 for true and 0 for false, matching the == 1 test in createFromParcel.
		parcel.writeInt(value.isPrimary() ? 1 : 0);
		parcel.writeInt(value.isScarce() ? 1 : 0);
	}
}
