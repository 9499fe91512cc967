/*
 * Converts CurrencyRate to and from an Android Parcel by writing its six fields in a fixed order
 * and reading them back in that same order into the constructor. The read and write sides must
 * stay in step: adding, removing or reordering a field on one side only shifts every later read
 * onto the wrong bytes.
 */
package se.evveto.forexbank.data.source.local;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import paperparcel.internal.StaticAdapters;

/**
 * Generated file for CurrencyRate class. <br>
 */
@SuppressWarnings(value = "unchecked")
final class PaperParcelCurrencyRate {
	@SuppressWarnings(value = "hiding")
	@NonNull
	static final Parcelable.Creator<se.evveto.forexbank.data.source.local.CurrencyRate> CREATOR = new Parcelable.Creator<se.evveto.forexbank.data.source.local.CurrencyRate>() {
		// Reads the two currency codes, the two timestamps, the rate and the rate id in exactly
		// the order that writeToParcel writes them.
		public se.evveto.forexbank.data.source.local.CurrencyRate createFromParcel(Parcel parcel) {
			String source_currency_code$source_currency_code;
			source_currency_code$source_currency_code = StaticAdapters.STRING_ADAPTER.readFromParcel(parcel);
			String target_currency_code$target_currency_code;
			target_currency_code$target_currency_code = StaticAdapters.STRING_ADAPTER.readFromParcel(parcel);
			long remote_timestamp$remote_timestamp;
			// Timestamps and rate are primitives read straight from the parcel, with no null
			// marker before them.
			remote_timestamp$remote_timestamp = parcel.readLong();
			long local_timestamp$local_timestamp;
			local_timestamp$local_timestamp = parcel.readLong();
			double rate$rate;
			rate$rate = parcel.readDouble();
			String rate_id$rate_id;
			rate_id$rate_id = StaticAdapters.STRING_ADAPTER.readFromParcel(parcel);
			return new se.evveto.forexbank.data.source.local.CurrencyRate(
					source_currency_code$source_currency_code,
					target_currency_code$target_currency_code,
					remote_timestamp$remote_timestamp,
					local_timestamp$local_timestamp,
					rate$rate,
					rate_id$rate_id);
		}

		@Override
		public se.evveto.forexbank.data.source.local.CurrencyRate[] newArray(int size) {
			return new se.evveto.forexbank.data.source.local.CurrencyRate[size];
		}
	};

	private PaperParcelCurrencyRate() {
	}

	@SuppressWarnings(value = "unused")
	static void writeToParcel(@NonNull se.evveto.forexbank.data.source.local.CurrencyRate value, @NonNull Parcel parcel, int flags) {
		StaticAdapters.STRING_ADAPTER.writeToParcel(value.getSourceCurrencyCode(), parcel, flags);
		StaticAdapters.STRING_ADAPTER.writeToParcel(value.getTargetCurrencyCode(), parcel, flags);
		parcel.writeLong(value.getRemoteTimeStamp());
		parcel.writeLong(value.getLocalTimeStamp());
		parcel.writeDouble(value.getRate());
		StaticAdapters.STRING_ADAPTER.writeToParcel(value.getRate_id(), parcel, flags);
	}
}
