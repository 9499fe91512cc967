/*
 * Wraps the replacement of the stored popular currencies in a Callable, so the write happens only
 * when call is invoked.
 */
package se.evveto.forexbank.data.source

import java.util.concurrent.Callable

import se.evveto.forexbank.ForexBankApplication
import se.evveto.forexbank.data.source.local.DestinationCurrency

class ReplacePopularCurrenciesCallable(
    private val popularCurrencies: List<DestinationCurrency>
) : Callable<Unit?> {
    /**
     * Returns null without writing when the application database or its DAO is null.
     */
    override fun call(): Unit? = ForexBankApplication.database?.destinationCurrencyDao()
        ?.replaceAllPopularCurrencies(popularCurrencies)
}
