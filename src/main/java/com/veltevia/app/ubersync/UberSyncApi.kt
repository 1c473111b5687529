/*
 * Posts a batch of activity records as JSON to the backend sync endpoint and turns the response
 * into a `SyncResult`. The work is asynchronous through OkHttp's `enqueue`, so the callback
 * normally runs on an OkHttp background thread. The one exception is a missing auth token, which
 * reports synchronously on the caller's thread. The response body is read once. A non-2xx status
 * becomes a failure carrying the raw text. Otherwise the JSON counters are copied out, and
 * `formatDebug` condenses an optional `debug` object into short readable text.
 */
package com.veltevia.app.ubersync

import android.content.Context
import android.util.Log
import com.veltevia.app.util.AppPreferences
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
import org.json.JSONArray
import org.json.JSONObject

object UberSyncApi {
    private const val TAG = "UberSyncApi"

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * One client is built on first use and shared by every `postFeed` call, so its timeouts apply
     * to all sync requests.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * `ok` is false for local or transport failures, with `error` holding a short code such as
     * "not_linked" or "http_403". The counters stay at zero unless a parsed success body supplies
     * them.
     */
    data class SyncResult(
        val ok: Boolean,
        val matched: Int = 0,
        val updated: Int = 0,
        val created: Int = 0,
        val upgraded: Int = 0,
        val unmatched: Int = 0,
        val skipped: Int = 0,
        val httpCode: Int = 0,
        val error: String? = null,
        val debugSummary: String = "",
        val rawJson: String = "",
    )

    fun postFeed(
        context: Context,
        activitiesJson: JSONArray,
        callback: (SyncResult) -> Unit,
    ) {
        /**
         * With no token, no request is made and the callback fires immediately.
         */
        val token = AppPreferences.apiAuthToken(context)
        if (token.isNullOrBlank()) {
            callback(SyncResult(false, error = "not_linked"))
            return
        }
        Log.i(TAG, "posting ${activitiesJson.length()} activities")
        val body = JSONObject()
            .put("activities", activitiesJson)
            .toString()
            .toRequestBody(JSON)

        val request = Request.Builder()
            .url(PublicLanding.apiUberSyncFeedUrl())
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "uber-sync failed: ${e.message}")
                callback(SyncResult(false, error = e.message ?: "network"))
            }

            override fun onResponse(call: Call, response: Response) {
                // `use` closes the response even on the early returns below. Those returns leave
                // `onResponse` itself, because `use` and `getOrElse` are inline.
                response.use { r ->
                    val text = runCatching { r.body?.string() }.getOrElse { e ->
                        callback(SyncResult(false, error = e.message ?: "network"))
                        return
                    }.orEmpty()
                    Log.i(TAG, "uber-sync HTTP ${r.code} body=${text.take(2000)}")
                    if (!r.isSuccessful) {
                        // For example, a 500 reply gives ok=false, httpCode=500 and error
                        // "http_500", with the body kept in `rawJson`.
                        callback(SyncResult(false, httpCode = r.code, error = "http_${r.code}", rawJson = text))
                        return
                    }
                    // An unparseable body leaves `json` null, so the result is ok=false with all
                    // counts zero while still carrying the status code and raw text. A parsed body
                    // without an "ok" key counts as success.
                    val json = runCatching { JSONObject(text) }.getOrNull()
                    val debug = json?.optJSONObject("debug")
                    callback(
                        SyncResult(
                            ok = json?.optBoolean("ok", true) ?: false,
                            matched = json?.optInt("matched", 0) ?: 0,
                            updated = json?.optInt("updated", 0) ?: 0,
                            created = json?.optInt("created", 0) ?: 0,
                            upgraded = json?.optInt("upgraded", 0) ?: 0,
                            unmatched = json?.optInt("unmatched", 0) ?: 0,
                            skipped = json?.optInt("skipped", 0) ?: 0,
                            httpCode = r.code,
                            debugSummary = formatDebug(debug),
                            rawJson = text,
                        ),
                    )
                }
            }
        })
    }

    /**
     * Builds up to four sections: the note line, a counts line, and at most five unmatched samples
     * and five candidate samples. A null root yields an empty string, and missing keys print as
     * empty text or 0.
     */
    private fun formatDebug(root: JSONObject?): String {
        if (root == null) return ""
        val b = StringBuilder()
        b.appendLine(root.optString("note"))
        b.append("candidates=").append(root.optInt("candidateCount"))
            .append(" activities=").append(root.optInt("activityCount"))
            .append(" completed=").append(root.optInt("completedCount"))
            .appendLine()
        val unmatched = root.optJSONArray("unmatchedSample")
        if (unmatched != null && unmatched.length() > 0) {
            b.appendLine("unmatched samples:")
            // Only the first five indexes are visited. A list of 12 shows at most 5 lines, and
            // non-object entries are skipped without freeing another slot.
            for (i in 0 until minOf(5, unmatched.length())) {
                val u = unmatched.optJSONObject(i) ?: continue
                b.append("• ").append(u.optString("title")).append(' ').append(u.optString("total"))
                    .append(" score=").append(u.opt("bestScore"))
                    .append(" (").append(u.optString("reason")).append(")")
                    .appendLine()
            }
        }
        val cands = root.optJSONArray("candidatesSample")
        if (cands != null && cands.length() > 0) {
            b.appendLine("offer candidates:")
            for (i in 0 until minOf(5, cands.length())) {
                val o = cands.optJSONObject(i) ?: continue
                b.append("• $").append(o.optDouble("fareDollars"))
                    .append(' ').append(o.optString("product"))
                    .append(" @ ").append(o.optString("decidedAt"))
                    .appendLine()
            }
        }
        // Trimming drops the final newline and any leading blank line left by an empty note.
        return b.toString().trim()
    }
}
