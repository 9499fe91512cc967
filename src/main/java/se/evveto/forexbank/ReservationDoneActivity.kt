/*
 * Shows the confirmation screen after a reservation or order. On every start it reads the cart
 * passed by the caller and fetches market- and language-specific content off the main thread. When
 * the content arrives it fills the text views according to the cart's delivery method and whether
 * a date was requested, while an animated check image loads. The done button and back both launch
 * MainActivity and finish this screen.
 */
package se.evveto.forexbank

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.remote.CurrencyContent
import se.evveto.forexbank.util.GifDrawableImageViewTarget
import timber.log.Timber

class ReservationDoneActivity : BaseActivity() {
    /**
     * Set by the fetch in fetchContent and read by populateContent; stays null if the fetch fails.
     */
    var content: CurrencyContent? = null
    var cart: CurrencyShoppingCart? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservation_done)
        val doneButton = findViewById<Button>(R.id.done_button)
        doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(
                    this@ReservationDoneActivity,
                    MainActivity::class.java
                )
                // The overload with an options Bundle exists only from API 16, and both branches
                // pass no options. A negative request code asks for no result, so this acts as a
                // plain start.
                if (Build.VERSION.SDK_INT >= 16) {
                    startActivityForResult(intent, -1, null)
                } else {
                    startActivityForResult(intent, -1)
                }
                // Finishing drops this screen from the back stack, so back from MainActivity does
                // not return to the confirmation.
                finish()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // The cart is re-read on every start. Without the extra, cart keeps any earlier value.
        if (intent.hasExtra("shopping_cart")) {
            cart = intent.extras?.getParcelable("shopping_cart")
            Timber.d("onStart: shopping cart = %s", cart)
        }
        // Refetched on each start, so returning to the screen refreshes the texts.
        fetchContent()
        val gifDrawableImageViewTarget = GifDrawableImageViewTarget(
            findViewById<ImageView>(R.id.check_image), PLAY_ONCE
        )
        Glide.with(this).load(R.drawable.check_animated)
            .into(gifDrawableImageViewTarget)
    }

    override fun onBackPressed() {
        val intent = Intent(
            this@ReservationDoneActivity,
            MainActivity::class.java
        )
        if (Build.VERSION.SDK_INT >= 16) {
            startActivityForResult(intent, -1, null)
        } else {
            startActivityForResult(intent, -1)
        }
        finish()
    }

    private fun fetchContent() {
        showProgressSnackbar("")
        // Both preferences must be set, or the !! throws before any request starts. Results are
        // observed on the main thread because populateContent writes views, and the subscription
        // joins compositeDisposable.
        CurrencyRepository.fetchContent(
            prefs.market!!,
            prefs.language!!
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer { currencyContent: CurrencyContent? ->
                    content = currencyContent
                    Timber.d("Got content: %s", content)
                    hideProgressSnackbar()
                    populateContent()
                },
                Consumer { throwable: Throwable? ->
                    Timber.e(throwable, "Could not get content from backend")
                    // On failure only the snackbar is hidden. populateContent is not called, so
                    // the texts are not filled.
                    hideProgressSnackbar()
                })
            .addTo(compositeDisposable)
    }

    private fun populateContent() {
        // pickupInfo stays null for a null cart or an unknown delivery method id, and then both
        // trailing text views are cleared. For example, id "deliveryStore" with no requested date
        // selects reservationContent.pickUpWithoutDate.
        var pickupInfo: CurrencyContent.PickupInfo? = null
        // Content depends on the delivery method and on whether a date was requested
        when (cart?.deliveryMethod?.deliveryMethodId) {
            DELIVERY_METHOD_CARRIER -> {
                pickupInfo = if (cart?.deliveryMethod?.requestedDate != null) {
                    content?.orderContent?.pickUpWithDate
                } else {
                    content?.orderContent?.pickUpWithoutDate
                }
                findViewById<TextView>(
                    R.id.text_confirm
                )
                    .setText(R.string.text_confirm_order)
                // Only the carrier case puts the postal description on its own line before the
                // preamble; a missing one is left out.
                findViewById<TextView>(
                    R.id.text_explain
                )
                    .setText(listOfNotNull(content?.postalDescription, pickupInfo?.preamble).joinToString("\n"))
            }
            DELIVERY_METHOD_PICKUP_AT_STORE -> {
                pickupInfo = if (cart?.deliveryMethod?.requestedDate != null) {
                    content?.reservationContent?.pickUpWithDate
                } else {
                    content?.reservationContent?.pickUpWithoutDate
                }
                findViewById<TextView>(
                    R.id.text_explain
                )
                    .setText(pickupInfo?.preamble)
            }
        }
        findViewById<TextView>(
            R.id.text_confirm_time
        )
            .setText(pickupInfo?.title)
        findViewById<TextView>(
            R.id.text_explain_more
        )
            .setText(if (pickupInfo != null) pickupInfo.postOrderInfo else null)
    }

    companion object {
        private val PLAY_ONCE = 1
        private const val DELIVERY_METHOD_CARRIER = "deliveryPostal"
        private const val DELIVERY_METHOD_PICKUP_AT_STORE = "deliveryStore"
    }
}
