/*
 * Defers replacing every stored destination currency with the given list until call() runs; if the
 * database is null, call returns null and nothing is written.
 */
package se.evveto.forexbank.data.source

import java.util.concurrent.Callable
import se.evveto.forexbank.ForexBankApplication
import se.evveto.forexbank.data.source.local.DestinationCurrency

class ReplaceDestinationCurrenciesCallable(private val destinationCurrencies: List<DestinationCurrency>) :
        Callable<Unit?> {
    override fun call() = ForexBankApplication.database?.destinationCurrencyDao()?.replaceAll(destinationCurrencies)

}
