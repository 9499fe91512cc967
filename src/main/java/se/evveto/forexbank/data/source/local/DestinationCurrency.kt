/*
 * Maps one currency usable at one destination to a row of the destination_currency table, keyed by
 * destination name, country code and currency code together, and makes it passable in a Parcel
 * through the PaperParcel generated creator. Name, popularity rank and the min and max price
 * estimates for restaurant, taxi, drink and cafe may be null, while the denominations array is
 * stored through the database's registered type converters.
 */
package se.evveto.forexbank.data.source.local

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import paperparcel.PaperParcel
import paperparcel.PaperParcelable

/**
 * A row with an empty destination_name stands for the country as a whole, which is how the DAO
 * tells country-level rows apart from city rows.
 */
@PaperParcel
@Entity(tableName = "destination_currency", primaryKeys = ["destination_name", "country_code", "currency_code"])
data class DestinationCurrency(
    @ColumnInfo(name = "destination_name")
    val destinationName: String,
    @ColumnInfo(name = "country_code")
    val countryCode: String,
    @ColumnInfo(name = "country_name")
    val countryName: String?,
    @ColumnInfo(name = "country_flag_code")
    val countryFlagCode: String,
    @ColumnInfo(name = "currency_flag_code")
    val currencyFlagCode: String,
    @ColumnInfo(name = "currency_code")
    val currencyCode: String,
    @ColumnInfo(name = "currency_name")
    val currencyName: String?,
    @ColumnInfo(name = "popularity_rank")
    val popularityRank: Int?,
    @ColumnInfo(name = "denominations")
    val denominations: IntArray,
    @ColumnInfo(name = "restaurant_min")
    val restaurantMin: Double?,
    @ColumnInfo(name = "restaurant_max")
    val restaurantMax: Double?,
    @ColumnInfo(name = "taxi_min")
    val taxiMin: Double?,
    @ColumnInfo(name = "taxi_max")
    val taxiMax: Double?,
    @ColumnInfo(name = "drink_min")
    val drinkMin: Double?,
    @ColumnInfo(name = "drink_max")
    val drinkMax: Double?,
    @ColumnInfo(name = "cafe_min")
    val cafeMin: Double?,
    @ColumnInfo(name = "cafe_max")
    val cafeMax: Double?,
    @ColumnInfo(name = "is_primary")
    val isPrimary: Boolean,
    @ColumnInfo(name = "is_scarce")
    val isScarce: Boolean) : PaperParcelable {

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable creator when unparcelling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<DestinationCurrency> = PaperParcelDestinationCurrency.CREATOR

        /**
         * A primary, not scarce currency of a destination without popularity rank or price
         * estimates, as the mock data needs it. language fills the currency flag code and country
         * the country flag code.
         */
        fun createForProduction(cityName: String, isoCode: String, countryName: String, language: String,
                                country: String, currencyIsoCode: String, currencyName: String, flags: IntArray) =
            DestinationCurrency(cityName, isoCode, countryName, country, language, currencyIsoCode, currencyName,
                null, flags, null, null, null, null, null, null, null, null, true, false)
    }
}
