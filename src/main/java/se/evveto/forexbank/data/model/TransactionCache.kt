package se.evveto.forexbank.data.model

/**
 * Process-wide mutable state with empty strings as the unset value, so callers cannot tell an
 * unset value from an empty one.
 */
object TransactionCache {
    var transactionId: String = ""
    var jwtToken: String = ""
    var kycProof: String = ""
}
