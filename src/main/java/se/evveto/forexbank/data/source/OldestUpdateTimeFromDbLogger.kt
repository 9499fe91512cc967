/*
 * Debug-logs a nullable Long; a null value is printed as the text null.
 */
package se.evveto.forexbank.data.source

import io.reactivex.functions.Consumer
import timber.log.Timber

object OldestUpdateTimeFromDbLogger : Consumer<Long?> {
    override fun accept(oldestTime: Long?) {
        Timber.d("Got oldest time: $oldestTime")
    }
}
