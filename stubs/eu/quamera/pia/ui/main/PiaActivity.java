// A plain stand-in for the payment SDK's card payment screen, not a payment service: it has the
// payment registered through the app's RegisterPaymentHandler, as the real screen does before it
// charges the card, and then answers "not paid". No card is ever charged here.
package eu.quamera.pia.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.data.model.PiaResult;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PiaActivity extends Activity {

    /**
     * Only a test in this package sets it; nothing in the app does, so the answer is "not paid".
     */
    static boolean paidByTest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failed registration (null or a throw) ends in the error callback, and so unpaid.
        Single.fromCallable(() -> PiaSDK.getInstance().getRegisterPaymentHandler().doRegisterPaymentRequest(false))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(transactionInfo -> answer(paidByTest), error -> answer(false));
    }

    private void answer(boolean paid) {
        setResult(RESULT_OK, new Intent().putExtra(PiaSDK.BUNDLE_COMPLETE_RESULT, new PiaResult(paid)));
        finish();
    }
}
