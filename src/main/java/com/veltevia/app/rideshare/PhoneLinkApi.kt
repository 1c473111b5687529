/*
 * Sends a phone-link code to a claim endpoint and reports a single PhoneLinkClaimResult through a
 * callback. claim builds a JSON body and queues the request asynchronously. The response is then
 * mapped to a result: a network failure, a 403 whose error is "membership_inactive", any other
 * non-success status, or a success with or without a nonblank token. The callback runs on an
 * OkHttp background thread, not the caller's thread.
 */
package com.veltevia.app.rideshare

import android.util.Log
import com.veltevia.app.util.PublicLanding
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object PhoneLinkApi {
    private const val TAG = "PhoneLinkApi"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * One client with 12-second connect, write and read timeouts is built on the first claim and
     * shared by all later ones.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    /** POSTs the normalized code to the phone-link claim endpoint. */
    fun claim(code: String, onResult: (PhoneLinkClaimResult) -> Unit) {
        // " AbC " is sent as "abc".
        val normalized = code.trim().lowercase()
        val body = JSONObject()
            .put("code", normalized)
            .toString()
            .toRequestBody(JSON)

        val request = Request.Builder()
            .url(PublicLanding.apiPhoneLinkClaimUrl())
            .header("Content-Type", "application/json")
            .post(body)
            .build()

        client.newCall(request).enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w(TAG, "phone-link claim failed: ${e.message}")
                    onResult(PhoneLinkClaimResult.Failed)
                }

                override fun onResponse(call: Call, response: Response) {
                    // The use block closes the response on every path, early returns included.
                    response.use { res ->
                        val bodyStr = runCatching { res.body?.string() }.getOrElse {
                            onResult(PhoneLinkClaimResult.Failed)
                            return
                        }.orEmpty()
                        // A 403 is checked before isSuccessful. Any other error value, or a body
                        // that is not JSON, falls through and gives Failed.
                        if (res.code == 403) {
                            val err = runCatching { JSONObject(bodyStr).optString("error") }.getOrNull()
                            if (err == "membership_inactive") {
                                onResult(PhoneLinkClaimResult.MembershipInactive)
                                return
                            }
                        }
                        if (!res.isSuccessful) {
                            Log.w(TAG, "phone-link claim HTTP ${res.code}")
                            onResult(PhoneLinkClaimResult.Failed)
                            return
                        }
                        // optString returns an empty string for a missing key, so a missing token,
                        // a blank token or an unparsable body all give Failed.
                        val token = runCatching {
                            JSONObject(bodyStr).optString("token").trim().takeIf { it.isNotEmpty() }
                        }.getOrNull()
                        if (token != null) {
                            onResult(PhoneLinkClaimResult.Ok(token))
                        } else {
                            onResult(PhoneLinkClaimResult.Failed)
                        }
                    }
                }
            },
        )
    }
}
