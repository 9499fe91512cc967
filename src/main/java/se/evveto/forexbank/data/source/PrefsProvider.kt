/*
 * Returns the shared Prefs held by ForexBankApplication; invoking while prefs is null throws
 * NullPointerException.
 */
package se.evveto.forexbank.data.source

import kotlin.jvm.functions.Function0
import se.evveto.forexbank.ForexBankApplication
import se.evveto.forexbank.data.source.local.Prefs

object PrefsProvider : Function0<Prefs> {
    override fun invoke() = ForexBankApplication.prefs!!
}
