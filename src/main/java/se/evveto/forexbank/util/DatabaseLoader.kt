/*
 * Seeds the local Room database with fixed demo data: nine destination countries and eighteen
 * exchange-rate rows, each of the nine non-SEK currencies paired with SEK in both directions. Both
 * lists are built in memory on the calling thread. Each list is then handed to its DAO inside its
 * own Single, which runs on the io scheduler and reports back on the main thread. The method
 * starts both inserts and returns at once without waiting for them, and neither insert is ordered
 * after the other.
 */
package se.evveto.forexbank.util

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.UUID

import se.evveto.forexbank.ForexBankApplication
import se.evveto.forexbank.data.source.local.CurrencyRate
import se.evveto.forexbank.data.source.local.DestinationCurrency

/**
 * Injects mock data into the database.
 */
object DatabaseLoader {

    /**
     * Populates the database with some mock destination currencies and exchange rates
     */
    fun loadDatabaseWithMockData(): Boolean {
        // Never reassigned below, so the method always reports true; the value does not reflect
        // whether either background insert succeeds or has even run yet.
        var success = true

        // Set up some destination currencies

        val destinationCurrencies = ArrayList<DestinationCurrency>().apply {
            // This entry and the Mallorca entry both use isoCode "ESP". They differ only in
            // cityName, which is part of the key, so both rows persist.
            add(
                DestinationCurrency.createForProduction(
                    cityName = "",
                    isoCode = "ESP",
                    countryName = "Spanien",
                    language = "es",
                    country = "es",
                    currencyIsoCode = "EUR",
                    currencyName = "Euro",
                    flags = intArrayOf()
                )
            )
            // currencyIsoCode is not unique: this entry, both ESP rows and BEL all carry EUR, so
            // four destinations share one currency and the single SEK/EUR rate pair below.
            add(
                DestinationCurrency.createForProduction(
                    cityName = "",
                    isoCode = "EUE",
                    countryName = "Euroland",
                    language = "eu",
                    country = "eu",
                    currencyIsoCode = "EUR",
                    currencyName = "Euro",
                    flags = intArrayOf()
                )
            )
            // The only entry whose cityName is not empty.
            add(
                DestinationCurrency.createForProduction(
                    cityName = "Mallorca",
                    isoCode = "ESP",
                    countryName = "Spanien",
                    language = "es",
                    country = "es",
                    currencyIsoCode = "EUR",
                    currencyName = "Euro",
                    flags = intArrayOf()
                )
            )
            // In every entry language and country hold the same two-letter value, here "be", while
            // isoCode is a three-letter code.
            add(
                DestinationCurrency.createForProduction(
                    cityName = "",
                    isoCode = "BEL",
                    countryName = "Belgien",
                    language = "be",
                    country = "be",
                    currencyIsoCode = "EUR",
                    currencyName = "Euro",
                    flags = intArrayOf()
                )
            )
            // DKK, GBP, USD, CAD and NOK each belong to exactly one destination, unlike EUR.
            add(
                DestinationCurrency.createForProduction(
                    cityName = "",
                    isoCode = "DNK",
                    countryName = "Danmark",
                    language = "dk",
                    country = "dk",
                    currencyIsoCode = "DKK",
                    currencyName = "Danska kronor",
                    flags = intArrayOf()
                )
            )
            add(
                DestinationCurrency.createForProduction(
                    cityName = "",
                    isoCode = "GBR",
                    countryName = "Storbritanninen",
                    language = "gb",
                    country = "gb",
                    currencyIsoCode = "GBP",
                    currencyName = "Brittiska pund",
                    flags = intArrayOf()
                )
            )
            // Here countryName and isoCode hold the same text.
            add(
                DestinationCurrency.createForProduction(
                    cityName = "",
                    isoCode = "USA",
                    countryName = "USA",
                    language = "us",
                    country = "us",
                    currencyIsoCode = "USD",
                    currencyName = "US Dollar",
                    flags = intArrayOf()
                )
            )
            add(
                DestinationCurrency.createForProduction(
                    cityName = "",
                    isoCode = "CAN",
                    countryName = "Kanada",
                    language = "ca",
                    country = "ca",
                    currencyIsoCode = "CAD",
                    currencyName = "Kanadadollar",
                    flags = intArrayOf()
                )
            )
            // Last of the nine destinations; the list is complete before any database work starts,
            // so the insert below receives all nine at once.
            add(
                DestinationCurrency.createForProduction(
                    cityName = "",
                    isoCode = "NOR",
                    countryName = "Norge",
                    language = "no",
                    country = "no",
                    currencyIsoCode = "NOK",
                    currencyName = "Norska kronor",
                    flags = intArrayOf()
                )
            )
        }

        // Inserts the destinations off the main thread: fromCallable defers the DAO call until
        // subscribe, subscribeOn moves it to the io scheduler, and observeOn brings the ignored
        // completion back to the main thread. The returned Disposable is dropped and no error
        // consumer is given, so an insert failure goes to the global RxJavaPlugins error handler.
        Single
            .fromCallable {
                // If database is null the safe call makes the callable return null, which RxJava
                // 2's fromCallable turns into a NullPointerException error routed the same way.
                with(ForexBankApplication.database?.destinationCurrencyDao()) {
                    // Hands the whole list to the DAO in a single call, so all nine rows go
                    // through one insert.
                    this?.insertAllDestinationCurrencies(destinationCurrencies)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()

        // Set up initial exchange rates

        val currencyRates = ArrayList<CurrencyRate>()
            .apply {
                // First of nine SEK-based rows. Every row calls System.currentTimeMillis() twice,
                // once per timestamp, so the two stamps in one row, and stamps across rows, can
                // differ by a few milliseconds.
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "SEK",
                        toCcyIso = "EUR",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 10.7,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                // Each row also gets its own random UUID as referenceId, so running the loader
                // again produces rows with new referenceIds rather than identical ones.
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "SEK",
                        toCcyIso = "DKK",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 1.45,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                // Rates are plain Double literals, so a value such as 12.49 is stored as the
                // nearest binary double rather than as an exact decimal.
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "SEK",
                        toCcyIso = "GBP",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 12.49,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "SEK",
                        toCcyIso = "USD",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 9.75,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "SEK",
                        toCcyIso = "CAD",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 7.44,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "SEK",
                        toCcyIso = "NOK",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 1.14,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                // TRY, THB and VND have rates here but no DestinationCurrency above.
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "SEK",
                        toCcyIso = "TRY",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 1.609,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "SEK",
                        toCcyIso = "THB",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 0.31,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "SEK",
                        toCcyIso = "VND",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 0.00035,  // 1 SEK ~= 2857 VND
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                // The nine reverse rows are not reciprocals of the forward rates: each equals 1.15
                // divided by the matching SEK-based rate. Here 1.15 / 10.7 ≈ 0.107477, whereas 1 /
                // 10.7 ≈ 0.093458, so forward times reverse gives 1.15 for every pair.
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "EUR",
                        toCcyIso = "SEK",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 0.10747663551401869,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                // Same rule: 1.15 / 1.45 ≈ 0.793103.
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "DKK",
                        toCcyIso = "SEK",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 0.793103448275862,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "GBP",
                        toCcyIso = "SEK",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 0.0920736589271417,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                // Worked check: 9.75 × 0.11794871794871795 = 1.15.
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "USD",
                        toCcyIso = "SEK",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 0.11794871794871795,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "CAD",
                        toCcyIso = "SEK",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 0.15456989247311825,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                // The NOK forward rate 1.14 is below 1.15, so this reverse rate comes out just
                // above 1: 1.15 / 1.14 ≈ 1.00877.
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "NOK",
                        toCcyIso = "SEK",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 1.0087719298245614,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "TRY",
                        toCcyIso = "SEK",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 0.7147296457426973,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "THB",
                        toCcyIso = "SEK",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 3.7096774193548385,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
                // The smallest forward rate gives the largest reverse one: 1.15 / 0.00035 ≈
                // 3285.714, and the literal carries double-precision rounding in its last digits.
                add(
                    CurrencyRate.createForLocal(
                        fromCcyIso = "VND",
                        toCcyIso = "SEK",
                        fromCcyTimeStamp = System.currentTimeMillis(),
                        toCcyTimeStamp = System.currentTimeMillis(),
                        rateFromTo = 3285.7142857142853,
                        referenceId = UUID.randomUUID().toString()
                    )
                )
            }

        // Same pattern as the destination insert, started immediately after it; because the two
        // Singles run independently on the io scheduler, rates may be written before, after or
        // alongside the destinations.
        Single
            .fromCallable {
                // A null database again yields a null callable result, so this insert errors
                // instead of being skipped.
                with(ForexBankApplication.database?.currencyRateDao()) {
                    this?.insertAllCurrencyRates(currencyRates)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()

        // Returned as soon as both subscriptions are started, before either insert has necessarily
        // finished.
        return success
    }
}
