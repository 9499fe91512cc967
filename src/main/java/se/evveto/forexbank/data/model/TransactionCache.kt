/*
 * Holds the transaction id, JWT, KYC proof and order id as mutable strings shared across the
 * process; each starts empty.
 */
package se.evveto.forexbank.data.model

import se.evveto.forexbank.ForexBankApplication

object TransactionCache {
    var transactionId: String = ""
    var jwtToken: String = ""
    var kycProof: String = ""
    var orderId: String = ""

    /**
     * The cache that ForexBankApplication hands out.
     */
    val instance: TransactionCache
        get() = ForexBankApplication.transactionCache
}
