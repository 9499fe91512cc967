/*
 * Defines one stored exchange rate as a Room row keyed by source and target currency codes. The
 * same object can also be written to an Android Parcel.
 */
package se.evveto.forexbank.data.source.local

import android.os.Parcelable

import androidx.room.ColumnInfo
import androidx.room.Entity

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

/**
 * The composite primary key allows one row per currency pair, so a second rate for the same pair
 * conflicts on that key.
 */
@PaperParcel
@Entity(
    tableName = "currency_rate",
    primaryKeys = ["source_currency_code", "target_currency_code"]
)
data class CurrencyRate(
    @ColumnInfo(name = "source_currency_code")
    val sourceCurrencyCode: String,

    @ColumnInfo(name = "target_currency_code")
    val targetCurrencyCode: String,

    @ColumnInfo(name = "remote_timestamp")
    val remoteTimeStamp: Long,

    @ColumnInfo(name = "local_timestamp")
    val localTimeStamp: Long,

    @ColumnInfo(name = "rate")
    val rate: Double,

    @ColumnInfo(name = "rate_id")
    val rate_id: String

) : PaperParcelable {
    /**
     * Android reads this static CREATOR field to rebuild the object from a Parcel, and the
     * PaperParcel generated class does the work.
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CurrencyRate> = PaperParcelCurrencyRate.CREATOR

        /**
         * A rate made on the device, e.g. mock data: the two time stamps are the remote and the
         * local one.
         */
        fun createForLocal(fromCcyIso: String, toCcyIso: String, fromCcyTimeStamp: Long, toCcyTimeStamp: Long,
                           rateFromTo: Double, referenceId: String) =
            CurrencyRate(fromCcyIso, toCcyIso, fromCcyTimeStamp, toCcyTimeStamp, rateFromTo, referenceId)
    }
}
