// A plain stand-in for the payment SDK's PayPal screen, not a payment service: nothing in the app
// starts it, and it answers as the card screen stand-in does, "not paid".
package eu.quamera.pia.ui.webview;

import eu.quamera.pia.ui.main.PiaActivity;

public class PayPalActivity extends PiaActivity {
}
