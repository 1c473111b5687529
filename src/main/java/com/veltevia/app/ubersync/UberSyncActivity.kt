/*
 * Shows the driver earnings home in a WebView with JavaScript, DOM storage and cookies enabled,
 * third-party cookies included, so a sign-in there is kept in CookieManager. Each time a driver
 * earnings URL finishes loading, it injects UberFeedClient's hook script and then its fetch
 * script. The page reports back through the Bridge registered as AndroidUberSync. Bridge parses
 * the body, posts a parsed feed through UberSyncApi, and shows every outcome as a long toast.
 */
package com.veltevia.app.ubersync

import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.veltevia.app.R

/**
 * Uber's driver earnings page in a WebView: signing in there gives the cookies the scheduler
 * replays, and the feed the page loads is posted through the AndroidUberSync interface.
 */
class UberSyncActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uber_sync)
        findViewById<View>(R.id.uberSyncBackButton).setOnClickListener { finish() }
        val web = findViewById<WebView>(R.id.uberSyncWebView)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        web.addJavascriptInterface(Bridge(), "AndroidUberSync")
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Other pages, such as sign-in steps, load with nothing injected.
                if (!UberFeedClient.isDriversEarningsUrl(url)) return
                view.evaluateJavascript(UberFeedClient.FEED_HOOK_JS, null)
                view.evaluateJavascript(UberFeedClient.FEED_FETCH_JS, null)
            }
        }
        web.loadUrl(UberFeedClient.EARNINGS_HOME)
    }

    /**
     * Bridge methods and the UberSyncApi callback may run off the main thread, so the toast is
     * posted to the UI thread.
     */
    private fun show(text: String) = runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_LONG).show() }

    inner class Bridge {
        @JavascriptInterface
        fun onFeed(body: String) {
            // Of the three outcomes, only Ok sends anything to the site. The done string takes
            // matched, updated, created and unmatched in that order.
            when (val feed = UberFeedClient.parseFeedBody(body)) {
                is UberFeedClient.FeedOutcome.Ok -> UberSyncApi.postFeed(this@UberSyncActivity, feed.activities) { r ->
                    show(
                        if (r.ok) getString(R.string.uber_sync_done, r.matched, r.updated, r.created, r.unmatched)
                        else getString(R.string.uber_sync_failed, r.error.orEmpty()),
                    )
                }
                is UberFeedClient.FeedOutcome.NeedsLogin -> show(getString(R.string.uber_sync_need_login))
                is UberFeedClient.FeedOutcome.Error -> show(getString(R.string.uber_sync_failed, feed.message))
            }
        }

        /**
         * Errors reported by the page script itself, which are separate from a body that fails to
         * parse.
         */
        @JavascriptInterface
        fun onFeedError(message: String) = show(getString(R.string.uber_sync_failed, message))
    }
}
