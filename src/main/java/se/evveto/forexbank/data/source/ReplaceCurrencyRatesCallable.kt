/*
 * Defers replacing every stored currency rate with the given list until call(); if the database is
 * null, call returns null and writes nothing.
 */
package se.evveto.forexbank.data.source

import java.util.concurrent.Callable
import se.evveto.forexbank.ForexBankApplication
import se.evveto.forexbank.data.source.local.CurrencyRate

class ReplaceCurrencyRatesCallable(private val currencyRates: List<CurrencyRate>) : Callable<Unit?> {
    override fun call() = ForexBankApplication.database?.currencyRateDao()?.replaceAll(currencyRates)

}
