/*
 * Fetches nothing itself: it sends an already-built JSON array of timeframes to the sync feed
 * endpoint with a bearer token from AppPreferences, and reports the outcome as a SyncResult
 * through a callback. postFeed checks the token, wraps the array, and enqueues the request on a
 * shared OkHttpClient, so the callback runs on OkHttp's callback thread rather than the caller's.
 * A network failure, an unreadable body, a non-2xx code and a parsed reply each map to their own
 * SyncResult. formatDebug condenses the reply's optional "debug" object into a few lines of text.
 */
package com.veltevia.app.lyftsync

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

/** POSTs Lyft driver timeframes to the Lyft sync feed endpoint. */
object LyftSyncApi {
  private const val TAG = "LyftSyncApi"
  private val JSON = "application/json; charset=utf-8".toMediaType()

  /**
   * Built on first use and then reused by every call, so connections are pooled.
   */
  private val client: OkHttpClient by lazy {
    OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .writeTimeout(30, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .build()
  }

  /**
   * The counters default to 0 and are filled only from a 2xx reply. httpCode stays 0 when no
   * response arrived. error holds "not_linked", "http_<code>" or an exception message.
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
    val rawJson: String = ""
  )

  fun postFeed(
    context: Context,
    timeframesJson: JSONArray,
    callback: (SyncResult) -> Unit
  ) {
    val token = AppPreferences.apiAuthToken(context)
    /**
     * With no token, the callback fires synchronously on the calling thread and no request is
     * made.
     */
    if (token.isNullOrBlank()) {
      callback(SyncResult(ok = false, error = "not_linked"))
      return
    }
    Log.i(TAG, "posting ${timeframesJson.length()} timeframes")

    /**
     * The array is wrapped under one key, e.g. {"timeframes":[...]}.
     */
    val body = JSONObject().put("timeframes", timeframesJson).toString()
      .toRequestBody(JSON)
    val request = Request.Builder()
      .url(PublicLanding.apiLyftSyncFeedUrl())
      .header("Authorization", "Bearer $token")
      .header("Content-Type", "application/json")
      .post(body)
      .build()

    client.newCall(request).enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        Log.w(TAG, "lyft-sync failed: ${e.message}")
        callback(SyncResult(ok = false, error = e.message ?: "network"))
      }

      override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early returns below.
        response.use { r ->
          // A body that breaks off while being read fails like a request that never got through.
          val text = runCatching { r.body?.string() }.getOrElse { e ->
            callback(SyncResult(ok = false, error = e.message ?: "network"))
            // Returns from onResponse itself, so the callback fires only once.
            return
          }.orEmpty()
          Log.i(TAG, "lyft-sync HTTP ${r.code} body=${text.take(2000)}")
          // A non-2xx reply is not parsed, and its raw body is kept in rawJson.
          if (!r.isSuccessful) {
            callback(
              SyncResult(
                ok = false,
                httpCode = r.code,
                error = "http_${r.code}",
                rawJson = text
              )
            )
            return
          }
          // A 2xx body that isn't valid JSON gives null here, so ok becomes false with error still
          // null. A parsed body with no "ok" field counts as success.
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
              rawJson = text
            )
          )
        }
      }
    })
  }

  /**
   * Builds a note line, a counts line, then at most 5 unmatched samples. With 8 samples, only the
   * first 5 entries are read, and an entry that isn't an object is skipped but still uses one of
   * the five slots. A missing bestScore prints as "null".
   */
  private fun formatDebug(debug: JSONObject?): String {
    if (debug == null) return ""
    val sb = StringBuilder()
    sb.append(debug.optString("note")).append('\n')
    sb.append("candidates=").append(debug.optInt("candidateCount"))
    sb.append(" activities=").append(debug.optInt("activityCount"))
    sb.append(" completed=").append(debug.optInt("completedCount"))
    sb.append('\n')
    val unmatched = debug.optJSONArray("unmatchedSample")
    if (unmatched != null && unmatched.length() > 0) {
      sb.append("unmatched samples:\n")
      val n = minOf(5, unmatched.length())
      for (i in 0 until n) {
        val u = unmatched.optJSONObject(i) ?: continue
        sb.append("• ")
          .append(u.optString("title"))
          .append(' ')
          .append(u.optString("total"))
          .append(" score=")
          .append(u.opt("bestScore"))
          .append(" (")
          .append(u.optString("reason"))
          .append(")\n")
      }
    }
    // trim drops the trailing newline, and the leading blank line when note is empty.
    return sb.toString().trim()
  }
}
