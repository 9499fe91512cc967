/*
 * Debug-logs only how many destination currencies a list holds, not their contents; an empty list
 * logs 0 records.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Consumer
import se.evveto.forexbank.data.source.local.DestinationCurrency
import timber.log.Timber

object DestinationCurrenciesFromDbLogger : Consumer<List<DestinationCurrency>> {
    override fun accept(list: List<DestinationCurrency>) {
        Timber.d("REPOSITORY DB *** got ${list.size} records")
    }
}
