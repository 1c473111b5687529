/*
 * Downloads an offer's share-card image over an authenticated HTTP request and reports the outcome
 * as a Result on the main thread. load reads the stored token and picks the path, using the given
 * card URL if set or an offer-based path otherwise. It enqueues the request on one shared client
 * and maps the response to Failed, Missing or Ok. Every onResult call is posted through a single
 * main-looper Handler. The returned Call lets the caller cancel; calls found cancelled are dropped
 * without a callback.
 */
package com.veltevia.app.rideshare

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.veltevia.app.util.AppPreferences
import com.veltevia.app.util.PublicLanding
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches rendered share-card PNGs from the API on demand.
 */
object HistoryCardLoader {
    private const val TAG = "HistoryCard"

    /**
     * Missing means a 404 or an empty body. Failed covers a missing token, network errors, other
     * non-2xx codes, unreadable bodies and undecodable images.
     */
    sealed class Result {
        data object Failed : Result()
        data object Missing : Result()
        data class Ok(val bitmap: Bitmap) : Result()
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Posting through this Handler moves onResult off OkHttp's background thread onto the UI
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Fetches the card PNG for [offerId] (or an explicit [cardUrl]). Prefers [cardUrl]
     * when provided.
     */
    fun load(
        context: Context,
        cardUrl: String?,
        offerId: String,
        onResult: (Result) -> Unit,
    ): Call? {
        val token = AppPreferences.apiAuthToken(context)
        // With no token, no request is made and null is returned, so there is nothing to cancel.
        if (token.isNullOrBlank()) {
            mainHandler.post { onResult(Result.Failed) }
            return null
        }
        // A cardUrl of " /c.png " becomes "/c.png". A null or blank cardUrl with offerId " 42 "
        // gives "/api/offers/42/card".
        val path = cardUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?: "/api/offers/${offerId.trim()}/card"
        val url = PublicLanding.absoluteApiUrl(path)
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (call.isCanceled()) return
                Log.w(TAG, "card load failed: ${e.message}")
                mainHandler.post { onResult(Result.Failed) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every branch, including the early returns.
                response.use { resp ->
                    if (call.isCanceled()) return
                    when {
                        // 404 is tested before isSuccessful so it maps to Missing rather than
                        // Failed.
                        resp.code == 404 -> mainHandler.post { onResult(Result.Missing) }
                        !resp.isSuccessful -> {
                            Log.w(TAG, "card HTTP ${resp.code}")
                            mainHandler.post { onResult(Result.Failed) }
                        }
                        else -> {
                            // A body that breaks off while being read is Failed, unless cancelled.
                            val bytes = runCatching { resp.body?.bytes() }.getOrElse {
                                if (!call.isCanceled()) mainHandler.post { onResult(Result.Failed) }
                                return
                            }
                            if (bytes == null || bytes.isEmpty()) {
                                mainHandler.post { onResult(Result.Missing) }
                                return
                            }
                            // decodeByteArray returns null for bytes that are not an image, so
                            // those bytes also end as Failed.
                            val bmp = runCatching {
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            }.getOrNull()
                            mainHandler.post {
                                if (bmp != null) onResult(Result.Ok(bmp)) else onResult(Result.Failed)
                            }
                        }
                    }
                }
            }
        })
        return call
    }
}
