/*
 * Returns the shared Prefs held by ForexBankApplication; invoking while prefs is null throws
 * NullPointerException.
 */
package se.evveto.forexbank.data.source

import se.evveto.forexbank.ForexBankApplication
import se.evveto.forexbank.data.source.local.Prefs

object PrefsProvider : () -> Prefs {
    override fun invoke() = ForexBankApplication.prefs!!
}
