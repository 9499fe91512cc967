/*
 * Logs how many destination currency records a database read emitted. It is a stateless RxJava
 * consumer and does not keep the list.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Consumer

import se.evveto.forexbank.data.source.local.DestinationCurrency

import timber.log.Timber

object DestinationCurrenciesLogConsumer : Consumer<List<DestinationCurrency>> {
    override fun accept(destinationCurrencies: List<DestinationCurrency>) {
        Timber.d("REPOSITORY DB *** got ${destinationCurrencies.size} records")
    }
}
