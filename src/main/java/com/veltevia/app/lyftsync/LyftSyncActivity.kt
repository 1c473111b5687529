package com.veltevia.app.lyftsync

import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.veltevia.app.R

/** Lyft's driver site in a WebView, to sign in there; LyftFeedClient then sends its cookies. */
class LyftSyncActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lyft_sync)
        findViewById<View>(R.id.lyftSyncBackButton).setOnClickListener { finish() }
        val web = findViewById<WebView>(R.id.lyftSyncWebView)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        web.webViewClient = WebViewClient()
        web.loadUrl(LyftFeedClient.LOGIN_URL)
    }
}
