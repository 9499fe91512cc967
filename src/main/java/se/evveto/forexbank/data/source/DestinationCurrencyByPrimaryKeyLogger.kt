/*
 * Debug-logs a whole list of destination currencies through its string form, so every element
 * appears in the message.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Consumer
import se.evveto.forexbank.data.source.local.DestinationCurrency
import timber.log.Timber

object DestinationCurrencyByPrimaryKeyLogger : Consumer<List<DestinationCurrency>> {
    override fun accept(list: List<DestinationCurrency>) {
        Timber.d("REPOSITORY DB *** got $list")
    }
}
