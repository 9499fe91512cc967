// A plain stand-in for the payment SDK's part (not a payment service): the transaction that the
// merchant backend registered, as RegisterPaymentHandler returns it.
package eu.quamera.pia.data.model;

public class TransactionInfo {

    /**
     * Either may be null when the backend left it out.
     */
    public final String transactionId;
    public final String redirectUrl;

    public TransactionInfo(String transactionId, String redirectUrl) {
        this.transactionId = transactionId;
        this.redirectUrl = redirectUrl;
    }
}
