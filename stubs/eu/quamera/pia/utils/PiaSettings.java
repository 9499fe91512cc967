// A plain stand-in for the payment SDK's part (not a payment service): the process-wide flags
// that PiaSDK copies from the MerchantInfo.
package eu.quamera.pia.utils;

public class PiaSettings {

    private static boolean testMode;
    private static boolean cvcRequired;

    public static void setTestMode(boolean testMode) {
        PiaSettings.testMode = testMode;
    }

    public static void setCvcRequired(boolean cvcRequired) {
        PiaSettings.cvcRequired = cvcRequired;
    }
}
