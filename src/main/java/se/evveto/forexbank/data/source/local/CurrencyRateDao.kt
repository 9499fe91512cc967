/*
 * Gives Room access to the currency_rate table. Reads return RxJava Singles, and an insert
 * overwrites any row with the same currency pair.
 */
package se.evveto.forexbank.data.source.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import io.reactivex.Single

@Dao
interface CurrencyRateDao {

    @Query(value = "SELECT * FROM currency_rate")
    fun allCurrencyRates(): Single<List<CurrencyRate>>

    @Query("SELECT * FROM currency_rate WHERE source_currency_code = :sourceCurrencyCode AND target_currency_code = :targetCurrencyCode")
    fun getCurrencyRateByPrimaryKey(sourceCurrencyCode: String, targetCurrencyCode: String): Single<CurrencyRate>

    /**
     * Takes the smallest remote timestamp, so the stalest single rate decides how old the whole
     * table counts as.
     */
    @Query(value = "select min(remote_timestamp) from currency_rate")
    fun getOldestUpdated(): Single<Long>

    @Query(value = "DELETE FROM currency_rate")
    fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCurrencyRate(currencyRate: CurrencyRate)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAllCurrencyRates(currencyRates: List<CurrencyRate>)

    @Query("UPDATE currency_rate SET remote_timestamp = :newTimestamp")
    fun pushBackRates(newTimestamp: Long)

    @Transaction
    fun replaceAll(currencyRates: List<CurrencyRate>) {
        // Deleting first drops any pairs missing from the new list. The transaction commits both
        // steps together or neither of them.
        deleteAll()
        insertAllCurrencyRates(currencyRates)
    }
}
