// A plain stand-in for the payment SDK's part (not a payment service): what a payment session
// does, as PiaSDK resolves it from the bundle.
package eu.quamera.pia.utils;

public enum PiaMode {
    PAY_WITH_TOKEN_CARD,
    PAY_WITH_NEW_CARD,
    SAVE_CARD
}
