/*
 * Checks connectivity in two stages. isConnected asks the ConnectivityManager whether the active
 * network is in the CONNECTED state. hasInternetAccess runs that check first and then probes the
 * backend's generate_204 path. It signals any failure by throwing IOException. The Completable
 * wrapper delays the probe until subscription and reports the exception as an error.
 */
package se.evveto.forexbank.util

import android.content.Context
import android.net.ConnectivityManager

import io.reactivex.Completable

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import se.evveto.forexbank.data.source.ForexBackend

import timber.log.Timber

object NetworkUtil {

    val TYPE_NOT_CONNECTED = 0
    val TYPE_WIFI = 1
    val TYPE_MOBILE = 2
    val NETWORK_STATUS_NOT_CONNECTED = 0
    val NETWORK_STATUS_WIFI = 1
    val NETWORK_STATUS_MOBILE = 2

    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        var is_connected = false
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager != null) {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            Timber.d("isConnected: activeNetworkInfo: $activeNetworkInfo")
            if (activeNetworkInfo != null) // there is an active network
            {
                if (activeNetworkInfo.state == android.net.NetworkInfo.State.CONNECTED) {
                    Timber.d("isConnected: Network connected: ")
                    is_connected = true
                }
            } else {
                Timber.d("Not network connected")
                is_connected = false
            }
        } else {
            is_connected = false
        }
        return is_connected
    }

    @Throws(IOException::class)
    fun hasInternetAccess(context: Context) {
        if (!isConnected(context)) {
            throw IOException("No network available!")
        }
        Timber.d("is connected: Trying URL access")
        // The path is appended as plain text, so baseUrl must end with "/". Otherwise "…/api"
        // would become "…/apigenerate_204".
        val urlConnection = URL(ForexBackend.baseUrl + "generate_204")
                .openConnection() as HttpURLConnection
        urlConnection.setRequestProperty("User-Agent", "Android")
        urlConnection.setRequestProperty("Connection", "close")
        // Both connecting and reading the response are bounded.
        urlConnection.connectTimeout = 1500
        // With 1500 ms for the connect and 1500 ms for the read, a dead server fails the probe in
        // about three seconds at most.
        urlConnection.readTimeout = 1500
        try {
            Timber.d("hasInternetAccess: about to connect...")
            urlConnection.connect()
            Timber.d("hasInternetAccess: ${urlConnection.responseCode} ${urlConnection.responseMessage}")
            // getContentLength is -1 when the header is missing, so that fails too. A portal that
            // answers 200 with a page also fails.
            if (urlConnection.responseCode != 204 || urlConnection.contentLength != 0) {
                throw IOException("Bad response ${urlConnection.responseCode}")
            }
        } finally {
            // Closes the connection after every probe, answered or not.
            urlConnection.disconnect()
        }
    }

    /**
     * The probe runs on the subscribing thread. Network I/O on Android's main thread throws
     * NetworkOnMainThreadException, so subscribe on a background scheduler.
     */
    fun hasInternetAccessCompletable(context: Context): Completable {
        return Completable.fromCallable {
            hasInternetAccess(context)
        }
    }

}
