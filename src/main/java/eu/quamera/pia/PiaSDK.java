/*
 * Starts the SDK's screens: each public start call checks its arguments, remembers the caller's
 * RegisterPaymentHandler, pushes the merchant's test-mode and CVC flags into PiaSettings, and then
 * launches either PiaActivity or PayPalActivity for a result with request code PIA_SDK_REQUEST.
 * The card entry points also work out a PiaMode from which keys the bundle holds. Handler and mode
 * live on one lazily created singleton, so the launched screens can read them back through the
 * getters, and each new start call replaces what the previous one stored.
 */
package eu.quamera.pia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.quamera.pia.data.model.MerchantInfo;
import eu.quamera.pia.ui.main.PiaActivity;
import eu.quamera.pia.ui.webview.PayPalActivity;
import eu.quamera.pia.utils.PiaMode;
import eu.quamera.pia.utils.PiaSettings;

public class PiaSDK {

    /**
     * Used as the request code for both launched activities, so onActivityResult on the caller
     * sees 1000 whichever flow ran.
     */
    public static final int PIA_SDK_REQUEST = 1000;
    public static final String BUNDLE_TOKEN_CARD_INFO = "BUNDLE_TOKEN_CARD_INFO";
    public static final String BUNDLE_MERCHANT_INFO = "BUNDLE_MERCHANT_INFO";
    public static final String BUNDLE_ORDER_INFO = "BUNDLE_ORDER_INFO";
    public static final String BUNDLE_COMPLETE_RESULT = "BUNDLE_COMPLETE_RESULT";

    private static PiaSDK instance;

    private PiaMode piaMode;
    private RegisterPaymentHandler registerPaymentHandler;

    // region PiaSDK class Methods
    private PiaSDK() {}

    /**
     * Only key presence matters and the token key wins: a bundle with both token and order keys
     * gives PAY_WITH_TOKEN_CARD, one with just the order key gives PAY_WITH_NEW_CARD, and one with
     * neither gives SAVE_CARD.
     */
    private void resolvePiaMode(Bundle bundle) {
        this.piaMode = bundle.containsKey(BUNDLE_TOKEN_CARD_INFO) ?
                PiaMode.PAY_WITH_TOKEN_CARD :
                bundle.containsKey(BUNDLE_ORDER_INFO) ?
                        PiaMode.PAY_WITH_NEW_CARD :
                        PiaMode.SAVE_CARD;
    }

    /**
     * A null activity selects the fragment path, so the fragment must be attached when called;
     * starting from the fragment routes the result to its own onActivityResult.
     */
    private static void launchPiaActivity(Fragment fragment, Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity == null ? fragment.getActivity() : activity, PiaActivity.class);
        intent.putExtras(bundle);
        if (activity == null) {
            fragment.startActivityForResult(intent, PiaSDK.PIA_SDK_REQUEST);
        } else {
            activity.startActivityForResult(intent, PiaSDK.PIA_SDK_REQUEST);
        }
    }

    private static void launchPayPalActivity(Fragment fragment, Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity == null ? fragment.getActivity() : activity, PayPalActivity.class);
        intent.putExtras(bundle);
        if (activity == null) {
            fragment.startActivityForResult(intent, PiaSDK.PIA_SDK_REQUEST);
        } else {
            activity.startActivityForResult(intent, PiaSDK.PIA_SDK_REQUEST);
        }
    }

    /**
     * Runs before any field or setting changes, so a rejected call leaves the earlier handler,
     * mode and PiaSettings values untouched.
     */
    private static void validateArguments(Fragment fragment, Activity activity, Bundle bundle, RegisterPaymentHandler registerPaymentHandler) {
        if (fragment == null && activity == null) {
            throw new IllegalArgumentException("Fragment or Activity parameter should not be null.");
        }

        if (bundle == null) {
            throw new IllegalArgumentException("Bundle parameter should not be null.");
        }

        if (registerPaymentHandler == null) {
            throw new IllegalArgumentException("Register Payment Handler parameter should not be null.");
        }
    }

    /**
     * A bundle without merchant info makes this a no-op, keeping whatever test-mode and CVC flags
     * PiaSettings already holds.
     */
    private static void applyMerchantInfo(MerchantInfo merchantInfo) {
        if (merchantInfo != null) {
            PiaSettings.setTestMode(merchantInfo.isTestMode());
            PiaSettings.setCvcRequired(merchantInfo.isCvcRequired());
        }
    }
    // endregion

    // region PiaSDK public API Methods
    public static PiaSDK getInstance() {
        if (instance == null) {
            instance = new PiaSDK();
        }

        return instance;
    }

    /**
     * Null until a card start call runs; the PayPal entry points do not change it.
     */
    public PiaMode getPiaMode() {
        return piaMode;
    }

    public RegisterPaymentHandler getRegisterPaymentHandler() {
        return this.registerPaymentHandler;
    }

    public void start(Activity activity, Bundle bundle, RegisterPaymentHandler registerPaymentHandler) {
        validateArguments(null, activity, bundle, registerPaymentHandler);

        this.registerPaymentHandler = registerPaymentHandler;

        // getParcelable yields null when the key is absent, which applyMerchantInfo then skips.
        MerchantInfo merchantInfo = bundle.getParcelable(BUNDLE_MERCHANT_INFO);
        applyMerchantInfo(merchantInfo);

        // Resolved before the launch so the mode is already set when the activity reads it.
        resolvePiaMode(bundle);

        launchPiaActivity(null, activity, bundle);
    }

    public void start(Fragment fragment, Bundle bundle, RegisterPaymentHandler registerPaymentHandler) {
        validateArguments(fragment, null, bundle, registerPaymentHandler);

        this.registerPaymentHandler = registerPaymentHandler;

        MerchantInfo merchantInfo = bundle.getParcelable(BUNDLE_MERCHANT_INFO);
        applyMerchantInfo(merchantInfo);

        resolvePiaMode(bundle);

        launchPiaActivity(fragment, null, bundle);
    }

    public void startPayPalProcess(Activity activity, Bundle bundle, RegisterPaymentHandler registerPaymentHandler) {
        validateArguments(null, activity, bundle, registerPaymentHandler);

        this.registerPaymentHandler = registerPaymentHandler;

        MerchantInfo merchantInfo = bundle.getParcelable(BUNDLE_MERCHANT_INFO);
        applyMerchantInfo(merchantInfo);

        launchPayPalActivity(null, activity, bundle);
    }

    public void startPayPalProcess(Fragment fragment, Bundle bundle, RegisterPaymentHandler registerPaymentHandler) {
        validateArguments(fragment, null, bundle, registerPaymentHandler);

        this.registerPaymentHandler = registerPaymentHandler;

        MerchantInfo merchantInfo = bundle.getParcelable(BUNDLE_MERCHANT_INFO);
        applyMerchantInfo(merchantInfo);

        launchPayPalActivity(fragment, null, bundle);
    }

    public String getVersionName() {
        return "1.3.1";
    }

    public String getTechnicalVersion() {
        return "master.22cb408.933";
    }
    // endregion
}
