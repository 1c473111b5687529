package com.veltevia.app.lyftsync

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import com.veltevia.app.util.AppPreferences
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Fetches today's Lyft earnings timeframes with the WebView's Lyft session cookies. */
object LyftFeedClient {
    private const val TAG = "LyftFeedClient"

    const val DEFAULT_FEED_URL = "https://www.lyft.com/api/driver/earnings/timeframes"
    const val LOGIN_URL = "https://www.lyft.com/driver/login"

    sealed class FeedOutcome {
        data class Ok(val timeframes: JSONArray) : FeedOutcome()
        data class NeedsLogin(val httpCode: Int) : FeedOutcome()
        data class Error(val message: String, val httpCode: Int = 0) : FeedOutcome()
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun feedUrl(context: Context): String = AppPreferences.lyftFeedApiUrl(context) ?: DEFAULT_FEED_URL

    /** Blocks on OkHttp execute, so it must run off the main thread. */
    fun fetchTodayFeed(context: Context): FeedOutcome {
        val url = feedUrl(context)
        val cookies = CookieManager.getInstance().getCookie(url).orEmpty()
        if (cookies.isBlank()) return FeedOutcome.NeedsLogin(0)
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Cookie", cookies)
            .get()
            .build()
        return try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                Log.i(TAG, "feed HTTP ${resp.code} len=${body.length}")
                when {
                    resp.code == 401 || resp.code == 403 -> FeedOutcome.NeedsLogin(resp.code)
                    !resp.isSuccessful -> FeedOutcome.Error("http_${resp.code}", resp.code)
                    else -> runCatching { JSONObject(body).optJSONArray("timeframes") }.getOrNull()
                        ?.let { FeedOutcome.Ok(it) }
                        ?: FeedOutcome.Error("no_timeframes", resp.code)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "feed fetch failed: ${e.message}")
            FeedOutcome.Error(e.message ?: "network")
        }
    }
}
