/*
 * Reads and rewrites destination_currency rows, where rows with a popularity_rank form the popular
 * list and unranked rows are the searchable catalogue. The bulk refreshes run as transactions that
 * delete first and then insert. For popular rows, they then copy country data from sibling rows,
 * so that order matters. Reads come back as RxJava Singles of lists, so a missing row yields an
 * empty list rather than an error, and several queries join currency_rate to keep only currencies
 * that have a rate.
 */
package se.evveto.forexbank.data.source.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import io.reactivex.Single
import timber.log.Timber

@Dao
interface DestinationCurrencyDao {
    /**
     * IGNORE drops a row whose three-column key already exists and keeps the stored one unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertDestinationCurrency(destinationCurrency: DestinationCurrency)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAllDestinationCurrencies(destinationCurrencies: List<DestinationCurrency>)

    /**
     * Inside the transaction a failed insert rolls the delete back, so the table never stays
     * emptied by a half-done refresh.
     */
    @Transaction
    fun replaceAll(destinationCurrencies: List<DestinationCurrency>) {
        deleteAll()
        insertAllDestinationCurrencies(destinationCurrencies)
    }

    @Query("delete from destination_currency")
    fun deleteAll()

    /**
     * Only ranked rows go, so the unranked catalogue survives a popular-list refresh.
     */
    @Query("delete from destination_currency where popularity_rank is not null")
    fun deleteAllPopularCurrencies()

    /**
     * This overload matches the country-level row, stored with an empty destination_name.
     */
    @Query("select * from destination_currency where currency_code = :currency_code and destination_name = '' and country_code = :country_code")
    fun getDestinationCurrencyByPrimaryKey(currency_code: String, country_code: String): Single<List<DestinationCurrency>>

    @Query("select * from destination_currency where currency_code = :currency_code and destination_name = :destination_name and country_code = :country_code")
    fun getDestinationCurrencyByPrimaryKey(currency_code: String, country_code: String, destination_name: String): Single<List<DestinationCurrency>>

    /**
     * Passing false for primary returns the secondary currencies of a country instead.
     */
    @Query("select * from destination_currency where destination_name = '' and country_code = :country_code and is_primary = :primary")
    fun getPrimaryCurrencyForCountry(country_code: String, primary: Boolean): Single<List<DestinationCurrency>>

    @Query("select * from destination_currency where currency_code <> :homeCurrency ")
    fun allDestinationCurrencies(homeCurrency: String): Single<List<DestinationCurrency>>

    /**
     * Ranked rows come first by rank, then unranked rows by country name, for example ranks 2,
     * null, 1 come back as 1, 2, null.
     */
    @Query("select * from destination_currency where currency_code <> :homeCurrency order by case when popularity_rank is null then 1 else 0 end, popularity_rank, country_name")
    fun getPopularCurrencies(homeCurrency: String): Single<List<DestinationCurrency>>

    /**
     * The query adds no wildcards, so callers must put % into searchString themselves to match
     * partial text, and ranked rows are left out so popular entries don't appear twice.
     */
    @Query("select * from destination_currency where ((currency_code like :searchString) or (currency_name like :searchString) or (country_name like :searchString) or (destination_name like :searchString)) and popularity_rank is null and currency_code <> :homeCurrency order by country_name")
    fun fuzzySearchDestinationCurrencies(searchString: String, homeCurrency: String): Single<List<DestinationCurrency>>

    /**
     * Deleting before inserting lets the new ranked rows take their keys, and the country data
     * step must run last because it only touches rows that are ranked by then.
     */
    @Transaction
    fun replaceAllPopularCurrencies(destinationCurrencies: List<DestinationCurrency>) {

        deleteAllPopularCurrencies()
        Timber.d("All deleted")
        insertAllDestinationCurrencies(destinationCurrencies)
        Timber.d("Popular inserted")
        setCountryDataOfPopular()
        Timber.d("Country names set")
    }

    // Copies country name and price ranges onto popular rows from the row sharing their country flag
    // code, an unranked one first
    @Query("update destination_currency set country_name = ( select o.country_name from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), restaurant_min = ( select o.restaurant_min from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), restaurant_max = ( select o.restaurant_max from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), taxi_min = ( select o.taxi_min from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), taxi_max = ( select o.taxi_max from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), drink_min = ( select o.drink_min from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), drink_max = ( select o.drink_max from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), cafe_min = ( select o.cafe_min from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), cafe_max = ( select o.cafe_max from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ) where popularity_rank is not null")
    /**
     * Each scalar subquery keeps the first row of its ordering, where false sorts before true, so
     * an unranked row wins and a ranked row only supplies values when no unranked row shares the
     * flag code.
     */
    fun setCountryDataOfPopular()

    /**
     * Unlike the other list queries this one does not exclude a home currency, and a currency with
     * no currency_rate row whose target_currency_code matches is left out.
     */
    @Query("select * from destination_currency where exists (select * from currency_rate where currency_rate.target_currency_code = destination_currency.currency_code) order by case when popularity_rank is null then 1 else 0 end, popularity_rank, country_name")
    fun getSellableCurrencies(): Single<List<DestinationCurrency>>

    /**
     * Combines the fuzzy search filter with the same currency_rate existence check used for
     * sellable currencies.
     */
    @Query("select * from destination_currency where ((currency_code like :searchString) or (currency_name like :searchString) or (country_name like :searchString) or (destination_name like :searchString)) and popularity_rank is null and currency_code <> :homeCurrency and exists (select * from currency_rate where currency_rate.target_currency_code = destination_currency.currency_code) order by country_name")
    fun searchSellableCurrencies(searchString: String, homeCurrency: String): Single<List<DestinationCurrency>>

}
