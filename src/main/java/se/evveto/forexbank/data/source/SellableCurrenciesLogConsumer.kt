/*
 * Logs the count of sellable currency records from a database read. It is a stateless RxJava
 * consumer and does not keep the records.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Consumer

import se.evveto.forexbank.data.source.local.DestinationCurrency

import timber.log.Timber

object SellableCurrenciesLogConsumer : Consumer<List<DestinationCurrency>> {
    override fun accept(sellableCurrencies: List<DestinationCurrency>) {
        Timber.d("REPOSITORY DB *** got ${sellableCurrencies.size} records")
    }
}
