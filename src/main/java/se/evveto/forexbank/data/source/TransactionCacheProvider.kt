/*
 * Supplies the application-wide transaction cache as a function, reading it from the application
 * on every call.
 */
package se.evveto.forexbank.data.source

import se.evveto.forexbank.ForexBankApplication
import se.evveto.forexbank.data.model.TransactionCache

object TransactionCacheProvider : () -> TransactionCache {
    override operator fun invoke() = ForexBankApplication.transactionCache
}
