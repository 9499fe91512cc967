/*
 * Shows the GDPR page from the URL in prefs inside a WebView, with JavaScript and DOM storage
 * turned on so the page can run its scripts and use web storage. Both the close button and the
 * toolbar's up arrow leave the screen.
 */
package se.evveto.forexbank

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebViewClient

import kotlinx.android.synthetic.main.activity_gdpr.*

import timber.log.Timber

class GDPRActivity : BaseActivity() {

    private val appHeader = mutableMapOf<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gdpr)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        setToolBarStyle(findViewById(R.id.toolbar))

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to an external browser.
        gdpr_webpage.webViewClient = WebViewClient()
        gdpr_webpage.settings.javaScriptEnabled = true
        gdpr_webpage.settings.domStorageEnabled = true
        gdpr_webpage.setOverScrollMode(View.OVER_SCROLL_NEVER)


        Timber.d("onCreate: About to load: " + prefs.gdprUrl)

        // Sent as an extra HTTP request header, and only with this initial load.
        appHeader["AppView"] = "true"
        gdpr_webpage.loadUrl(prefs.gdprUrl, appHeader)

        close_button.setOnClickListener {
            this.finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
