/*
 * Room database holding destination currencies and currency rates at schema version 7, with
 * RoomConverters registered so column types Room can't store directly, such as the denominations
 * array, can be persisted.
 */
package se.evveto.forexbank.data.source.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import se.evveto.forexbank.typeconverters.RoomConverters

@Database(entities = [(DestinationCurrency::class),(CurrencyRate::class)], version = 7)
@TypeConverters(RoomConverters::class)
abstract class ForexBankDatabase : RoomDatabase() {
    abstract fun destinationCurrencyDao(): DestinationCurrencyDao
    abstract fun currencyRateDao(): CurrencyRateDao
}
