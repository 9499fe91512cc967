/*
 * Logs the count of popular currency records emitted by a database read. The list itself is
 * neither kept nor changed.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Consumer

import se.evveto.forexbank.data.source.local.DestinationCurrency

import timber.log.Timber

object PopularCurrenciesLogConsumer : Consumer<List<DestinationCurrency>> {
    override fun accept(popularCurrencies: List<DestinationCurrency>) {
        Timber.d("REPOSITORY DB *** got ${popularCurrencies.size} records")
    }
}
