/*
 * Logs the count of sellable currency records with the same message as
 * SellableCurrenciesLogConsumer, so their log lines look identical.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Consumer

import se.evveto.forexbank.data.source.local.DestinationCurrency

import timber.log.Timber

object AllSellableCurrenciesLogConsumer : Consumer<List<DestinationCurrency>> {
    override fun accept(sellableCurrencies: List<DestinationCurrency>) {
        Timber.d("REPOSITORY DB *** got ${sellableCurrencies.size} records")
    }
}
