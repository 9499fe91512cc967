/*
 * Shows a completion screen at the end of the KYC questionnaire flow, then passes the shopping
 * cart on to the next checkout step. onStart reads the cart and questionnaires from the launching
 * intent and plays the check animation. The done button and the back button both call
 * launchNextActivity. It opens the order summary when a payment method is already chosen and the
 * payment method screen otherwise.
 */
package se.evveto.forexbank

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import com.bumptech.glide.Glide
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.KYCQuestionnaireList
import se.evveto.forexbank.data.source.remote.CurrencyContent
import se.evveto.forexbank.util.GifDrawableImageViewTarget
import timber.log.Timber

class KYCDoneActivity : BaseActivity() {

    lateinit var cart: CurrencyShoppingCart
    var content: CurrencyContent? = null
    var questionnaires: KYCQuestionnaireList? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_done)

        val button = findViewById<Button>(R.id.done_button)
        button.setOnClickListener { _ ->
            launchNextActivity()
        }
    }

    override fun onStart() {
        super.onStart()

        if (intent.hasExtra("shopping_cart")) {
            val extras = intent.extras
            // The !! makes a present key with a null parcel fail here, not later; cart is
            // lateinit, so launchNextActivity relies on this branch having run.
            cart = extras?.getParcelable("shopping_cart")!!
            Timber.d("onStart: shopping cart = $cart")
            Timber.d("onStart: shopping cart sums = ${cart.orderValue}, ${cart.totalWithShipping}")
        }

        if (intent.hasExtra("questionnaires")) {
            val extras = intent.extras
            questionnaires = extras?.getParcelable<KYCQuestionnaireList>("questionnaires")!!
            Timber.d("onStart: questionnaires = $questionnaires")
        }

        // This runs in onStart rather than onCreate, so the animation restarts each time the
        // screen becomes visible again.
        Glide.with(this)
                .load(R.drawable.check_animated)
                .into(GifDrawableImageViewTarget(findViewById<ImageView>(R.id.check_image), 1))
    }

    /**
     * Back does not return to the questionnaire screens; it moves forward exactly as the done
     * button does.
     */
    override fun onBackPressed() {
        launchNextActivity()
    }

    private fun launchNextActivity() {
        if (cart.isPaymentMethodSelected) {
            val intent = Intent(this@KYCDoneActivity, OrderSummaryActivity::class.java).apply {
                putExtra("shopping_cart", cart)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // A negative request code means no result is delivered back, so this acts like a
                // plain start with no onActivityResult callback.
                startActivityForResult(intent, -1, null)
            } else {
                startActivityForResult(intent, -1)
            }
        } else {
            val intent = Intent(this@KYCDoneActivity, PaymentMethodActivity::class.java).apply {
                putExtra("shopping_cart", cart)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                startActivityForResult(intent, -1, null)
            } else {
                startActivityForResult(intent, -1)
            }
        }
    }

}
