// A plain stand-in for the payment SDK's part (not a payment service): the app's hook that
// registers the payment with the merchant backend before the card is charged.
package eu.quamera.pia;

import eu.quamera.pia.data.model.TransactionInfo;

public interface RegisterPaymentHandler {

    /**
     * Called off the main thread by PiaActivity; null means the registration failed.
     */
    TransactionInfo doRegisterPaymentRequest(boolean saveCard);
}
