/*
 * Supplies the shared base for the app's screens: connectivity tracking, app-version gating,
 * snackbar helpers, a login check and a few UI utilities. While the activity is resumed, a
 * receiver reacts to connectivity broadcasts by calling checkInternet. A successful probe goes
 * through setOnlineStatus to checkAppVersion, and only a backend status of 1 reaches onOnline. A
 * failed probe or version request calls onOffline, and any other answer finishes the task.
 * Subclasses react by overriding onOnline and onOffline, can override rootView to choose where
 * snackbars attach, and all Rx subscriptions share one CompositeDisposable that onDestroy
 * disposes.
 */
package se.evveto.forexbank

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.auth0.android.jwt.JWT
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout

import io.github.inflationx.calligraphy3.CalligraphyUtils
import io.github.inflationx.calligraphy3.TypefaceUtils
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.Date

import se.evveto.forexbank.data.model.CurrencyShoppingCart
import se.evveto.forexbank.data.model.TransactionCache
import se.evveto.forexbank.data.source.CurrencyRepository
import se.evveto.forexbank.data.source.local.Prefs
import se.evveto.forexbank.data.source.remote.Compatibility
import se.evveto.forexbank.extensions.action
import se.evveto.forexbank.util.Analytics
import se.evveto.forexbank.util.DateUtil
import se.evveto.forexbank.util.NetworkUtil

import timber.log.Timber

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Kept so hideProgressSnackbar can dismiss it; each showProgressSnackbar call replaces the
     * reference, so only the most recent one is dismissed by hide.
     */
    var progressSnackbar: Snackbar? = null
    var errorSnackbar: Snackbar? = null

    /**
     * Holds the last value passed to setOnlineStatus and stays false until the first probe
     * finishes.
     */
    var isOnline: Boolean = false
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts reach it only while the
     * activity is in the foreground.
     */
    var onlineReceiver: OnlineStatusChangeReceiver = OnlineStatusChangeReceiver()

    /**
     * Collects the subscriptions from checkInternet and checkAppVersion so their callbacks stop
     * once onDestroy disposes it; anything added after that is disposed immediately.
     */
    val compositeDisposable = CompositeDisposable()

    /**
     * Resolved on first access from the application object; the non-null assertion throws if the
     * application has not set prefs by then.
     */
    val prefs: Prefs by lazy { ForexBankApplication.prefs!! }
    val transactionCache: TransactionCache by lazy { ForexBankApplication.transactionCache }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //make sure the statusbar is the same primary color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = resources.getColor(R.color.colorPrimary, null)
        } else {
            @Suppress("DEPRECATION")
            window.statusBarColor = resources.getColor(R.color.colorPrimary)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context with ViewPump lets its interceptors act on the views this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(onlineReceiver, filter)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(onlineReceiver)
    }

    override fun onDestroy() {
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        super.onDestroy()
    }

    /**
     * Sends a fixed version string and the platform name to the backend; the request runs on the
     * io scheduler and the result is handled on the main thread.
     */
    fun checkAppVersion() {
        CurrencyRepository.getBackendCompatibility("2.4-production", "Android")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("getBackendCompatibility: Got ${it.get()}")
                    handleAppVersionCompatibility(it.get())
                }, {
                    Timber.e(it, "Could not get app compatibility from backend")
                    // Without the backend's answer the screen can't go on online, so it goes offline.
                    setOnlineStatus(false)
                }).addTo(compositeDisposable)
    }

    /**
     * A null compatibility also fails this check, so it ends the app just like a status of 0 or
     * any other value but 1.
     */
    fun handleAppVersionCompatibility(compatibility: Compatibility?) {
        // status 1 means this app version is supported by the backend
        if (compatibility?.status == 1) {
            onOnline()
        } else {
            killApp()
        }
    }

    /**
     * Shows the too-old message as a long toast, then closes this activity and removes its task.
     */
    fun killApp() {
        Toast.makeText(this, R.string.error_app_too_old, Toast.LENGTH_LONG).show()
        finishAndRemoveTask()
    }

    /**
     * Builds an indefinite snackbar whose content is rebuilt to hold only the message followed by
     * a spinner, with black text on white; it stays until hideProgressSnackbar is called.
     */
    fun showProgressSnackbar(message: String) {
        progressSnackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE)
        val progressBar = ProgressBar(this)

        val snackbarView = progressSnackbar?.view as Snackbar.SnackbarLayout

        val contentLayout = snackbarView.getChildAt(0) as SnackbarContentLayout

        snackbarView.setBackgroundColor(resources.getColor(R.color.bgr_white))

        val messageView = contentLayout.findViewById<TextView>(R.id.snackbar_text)
        // Clearing the layout drops the default action button; the message view goes back at index
        // 0 so the ProgressBar at index 1 sits after it.
        contentLayout.removeAllViews()
        contentLayout.addView(messageView, 0)
        contentLayout.addView(progressBar, 1)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            messageView.setTextColor(resources.getColor(R.color.text_black, null))
        } else {
            @Suppress("DEPRECATION")
            messageView.setTextColor(resources.getColor(R.color.text_black))
        }
        progressSnackbar?.show()
    }

    /**
     * Defaults to the window's content frame; subclasses override it to anchor snackbars
     * elsewhere.
     */
    open val rootView: View
        get() = findViewById(android.R.id.content)

    /**
     * Shows white text of up to four lines on the accent colour, with an OK action that runs
     * okAction, which by default just dismisses it; every display is logged to Analytics with its
     * message.
     */
    fun showErrorSnackbar(message: String, okAction: () -> Unit = ::hideErrorSnackbar) {
        errorSnackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE)

        val snackbarView = errorSnackbar?.view as Snackbar.SnackbarLayout

        val contentLayout = snackbarView.getChildAt(0) as SnackbarContentLayout

        snackbarView.setBackgroundColor(resources.getColor(R.color.colorAccent))
        val messageView = contentLayout.findViewById<TextView>(R.id.snackbar_text)

        messageView.setTextColor(resources.getColor(R.color.bgr_white))
        messageView.maxLines = 4
        errorSnackbar?.action(getString(R.string.general_ok), resources.getColor(R.color.bgr_white)) {okAction()}
        errorSnackbar?.show()
        Analytics.logErrorShown(message, this)
    }

    fun hideProgressSnackbar() {
        progressSnackbar?.dismiss()
    }

    fun hideErrorSnackbar() {
        errorSnackbar?.dismiss()
    }

    /**
     * Completion marks the screen online, which then starts the version check, and any error marks
     * it offline; the log line runs right after subscribing, before the probe finishes.
     */
    fun checkInternet() {
        NetworkUtil.hasInternetAccessCompletable(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    setOnlineStatus(true)
                }, {
                    setOnlineStatus(false)
                })
                .addTo(compositeDisposable)
        Timber.d("after subscribing to hasInternetAccessCompletable")
    }

    /**
     * The flag is stored before branching so onOnline, onOffline and later checks see the new
     * value; true does not call onOnline directly but waits for the version check.
     */
    internal fun setOnlineStatus(online: Boolean) {
        Timber.d("setOnlineStatus: $online")
        isOnline = online
        if (online) {
            checkAppVersion()
        } else {
            onOffline()
        }
    }

    /**
     * True only when a non-empty JWT is cached and its expireDate claim parses to a time after
     * now; if parseISODate returns null the result is false.
     */
    val isLoggedIn: Boolean
        get() {
            val jwtString = transactionCache.jwtToken
            if (jwtString.isEmpty()) return false

            // Removes the "Bearer " text so the JWT parser gets only the token itself.
            val jwt = JWT(jwtString.replace("Bearer ", ""))
            val expireDate = DateUtil.parseISODate(jwt.getClaim("expireDate").asString())
            Timber.d("isLoggedIn: expireDate: $expireDate")
            return expireDate?.after(Date()) ?: false
        }

    /**
     * Reached only after the backend reports this version as supported; the base version only
     * logs.
     */
    open fun onOnline() {
        Timber.d("onOnline")
    }

    /**
     * Reached when the internet probe or the version request fails.
     */
    open fun onOffline() {
        Timber.d("onOffline")
    }

    /**
     * Declared inner so onReceive can call checkInternet on the enclosing activity; each broadcast
     * starts a new probe.
     */
    inner class OnlineStatusChangeReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.d("onReceive called")
            checkInternet()
        }
    }

    /**
     * Combines the screen position with the measured size; a view at (40, 300) measuring 200 by 80
     * gives RectF(40, 300, 240, 380), and an unmeasured view gives a zero-size rect.
     */
    fun calculateRectOnScreen(view: View): RectF {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return RectF(location[0].toFloat(),
                location[1].toFloat(),
                location[0] + view.measuredWidth.toFloat(),
                location[1] + view.measuredHeight.toFloat())

    }

    /**
     * Only direct TextView children of the toolbar get the font, the 24sp size and all caps;
     * deeper descendants are left as they are.
     */
    protected fun setToolBarStyle(toolbar: Toolbar) {
        for (i in 0 until toolbar.childCount) {
            val view = toolbar.getChildAt(i)
            if (view is TextView) {
                CalligraphyUtils.applyFontToTextView(view, TypefaceUtils.load(assets, "fonts/FuturaCon-ExtBol.otf"))
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                view.isAllCaps = true
            }
        }
    }

    /**
     * On yes, logs the cancellation with the cart's home currency and total when a cart is given,
     * then starts MainActivity; on no, the dialog just closes, and the cart itself is never
     * changed here.
     */
    protected fun cancelReservation(cart: CurrencyShoppingCart?) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(getString(R.string.cancel_reservation_dialog_title))
        dialogBuilder.setMessage(getString(R.string.cancel_reservation_dialog_description))
        dialogBuilder.setPositiveButton(getString(R.string.general_yes)) { dialog, _ ->
            cart?.let { Analytics.logPurchaseCanceled(it.homeCurrencyCode, it.totalWithShipping) }

            dialog.dismiss()
            startActivity(Intent(this, MainActivity::class.java))
        }
        dialogBuilder.setNegativeButton(getString(R.string.general_no)) { dialog, _ ->
            dialog.cancel()
        }
        val dialog = dialogBuilder.create()
        dialog.show()
    }
}
