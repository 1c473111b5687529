/*
 * Loads the ride offers recorded in a time range for the linked account from the API and hands
 * them back on the main thread. fetchDay reads the stored auth token and sends an authenticated
 * GET through a shared OkHttp client. Each branch then posts exactly one DayResult through
 * mainHandler. parseBody turns the JSON into Offer records plus a hasOlder flag, and two
 * JSONObject helpers map absent, JSON null or unusable values to Kotlin null. Failures come back
 * as an error code with an empty list rather than as exceptions.
 */
package com.veltevia.app.rideshare

import android.content.Context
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches the offers recorded in a time range from the API.
 */
object HistoryOffersClient {
    private const val TAG = "HistoryOffers"
    /**
     * Built on the first fetch and reused by every later call. Connecting may take up to 12
     * seconds and each read up to 30 seconds.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    /**
     * OkHttp runs Callback methods on its own threads, so results are posted here to reach
     * onResult on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Fares, tip, surge, hourly and the minute counts fall back to 0 when missing. The nullable
     * fields stay null, so "not reported" is kept apart from zero.
     */
    data class Offer(
        val id: String,
        val platform: String,
        val decision: String,
        val reason: String?,
        val fareDollars: Double,
        val tipDollars: Double,
        val surgeDollars: Double,
        val hourly: Double,
        val pickupMinutes: Int,
        val tripMinutes: Int,
        val pickupMiles: Double?,
        val tripMiles: Double?,
        val pickupAddress: String?,
        val dropoffAddress: String?,
        val stops: Int?,
        val product: String?,
        val exclusive: Boolean,
        val note: String?,
        val cardUrl: String?,
        val decidedAt: String?,
        val uberSyncedAt: String?,
        val lyftSyncedAt: String?,
        val uberFareDollars: Double?,
        val uberTipDollars: Double?,
        val uberSurgeDollars: Double?,
        val uberTotalDollars: Double?,
        val lyftFareDollars: Double?,
        val lyftTipDollars: Double?,
        val lyftSurgeDollars: Double?,
        val lyftTotalDollars: Double?,
    )

    /**
     * The error values produced below are "not_linked", "network", "http_<status>" and "parse". A
     * null error marks success.
     */
    data class DayResult(
        val offers: List<Offer>,
        val hasOlder: Boolean,
        /** Error code, or null when the fetch succeeded. */
        val error: String? = null,
    )

    fun fetchDay(
        context: Context,
        fromIso: String,
        toIso: String,
        onResult: (DayResult) -> Unit,
    ) {
        val token = AppPreferences.apiAuthToken(context)
        // No request is sent without a token. The result is still posted rather than passed
        // directly, so callers always receive it later on the main thread.
        if (token.isNullOrBlank()) {
            mainHandler.post { onResult(DayResult(emptyList(), false, "not_linked")) }
            return
        }
        val req = Request.Builder()
            .url(PublicLanding.apiOffersRangeUrl(fromIso, toIso))
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "fetch failed: ${e.message}")
                mainHandler.post { onResult(DayResult(emptyList(), false, "network")) }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    // A body that breaks off while being read counts as a network failure.
                    val text = runCatching { resp.body?.string() }.getOrElse {
                        mainHandler.post { onResult(DayResult(emptyList(), false, "network")) }
                        // getOrElse and use are inline, so this returns from onResponse itself,
                        // and use still closes the response.
                        return
                    } ?: ""
                    // A null body has become an empty string above. For a failing status this
                    // check reports the status first, so a 401 gives "http_401". For a success
                    // with an empty body, parseBody throws and the result is "parse".
                    if (!resp.isSuccessful) {
                        Log.w(TAG, "fetch HTTP ${resp.code}")
                        mainHandler.post {
                            onResult(DayResult(emptyList(), false, "http_${resp.code}"))
                        }
                        return
                    }
                    // Malformed JSON, such as an HTML error page sent with status 200, ends up
                    // here as "parse" instead of crashing the callback thread.
                    val parsed = runCatching { parseBody(text) }.getOrElse { e ->
                        Log.w(TAG, "parse failed: ${e.message}")
                        DayResult(emptyList(), false, "parse")
                    }
                    mainHandler.post { onResult(parsed) }
                }
            }
        })
    }

    private fun JSONObject.optDoubleOrNull(key: String): Double? {
        if (!has(key) || isNull(key)) return null
        // optDouble gives NaN for a value it cannot read as a number, such as "abc", which is then
        // reported as null. A numeric string such as "3.5" is coerced to 3.5.
        val v = optDouble(key, Double.NaN)
        return if (v.isNaN()) null else v
    }

    /** Returns null, not the text "null", when the key is absent or JSON null, and for blank text. */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }

    /**
     * A missing "offers" array yields an empty list with no error.
     */
    internal fun parseBody(text: String): DayResult {
        val root = JSONObject(text)
        val arr = root.optJSONArray("offers") ?: JSONArray()
        val offers = ArrayList<Offer>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").trim()
            // Offers without an id, or with a blank one, are dropped. The other fields never
            // reject an entry.
            if (id.isEmpty()) continue
            // A blank or missing platform or decision becomes "?".
            val platform = o.optString("platform").trim().ifEmpty { "?" }
            val decision = o.optString("decision").trim().ifEmpty { "?" }
            offers.add(
                Offer(
                    id = id,
                    platform = platform,
                    decision = decision,
                    reason = o.optStringOrNull("reason"),
                    fareDollars = o.optDouble("fareDollars", 0.0),
                    tipDollars = o.optDouble("tipDollars", 0.0),
                    surgeDollars = o.optDouble("surgeDollars", 0.0),
                    hourly = o.optDouble("hourly", 0.0),
                    pickupMinutes = o.optInt("pickupMinutes", 0),
                    tripMinutes = o.optInt("tripMinutes", 0),
                    pickupMiles = o.optDoubleOrNull("pickupMiles"),
                    tripMiles = o.optDoubleOrNull("tripMiles"),
                    pickupAddress = o.optStringOrNull("pickupAddress"),
                    dropoffAddress = o.optStringOrNull("dropoffAddress"),
                    stops = if (o.has("stops") && !o.isNull("stops")) o.optInt("stops") else null,
                    product = o.optStringOrNull("product"),
                    exclusive = o.optBoolean("exclusive", false),
                    note = o.optStringOrNull("note"),
                    cardUrl = o.optStringOrNull("cardUrl"),
                    decidedAt = o.optStringOrNull("decidedAt"),
                    uberSyncedAt = o.optStringOrNull("uberSyncedAt"),
                    lyftSyncedAt = o.optStringOrNull("lyftSyncedAt"),
                    uberFareDollars = o.optDoubleOrNull("uberFareDollars"),
                    uberTipDollars = o.optDoubleOrNull("uberTipDollars"),
                    uberSurgeDollars = o.optDoubleOrNull("uberSurgeDollars"),
                    uberTotalDollars = o.optDoubleOrNull("uberTotalDollars"),
                    lyftFareDollars = o.optDoubleOrNull("lyftFareDollars"),
                    lyftTipDollars = o.optDoubleOrNull("lyftTipDollars"),
                    lyftSurgeDollars = o.optDoubleOrNull("lyftSurgeDollars"),
                    lyftTotalDollars = o.optDoubleOrNull("lyftTotalDollars"),
                ),
            )
        }
        // hasOlder is false when absent, and the error stays null here because parsing succeeded.
        return DayResult(offers, root.optBoolean("hasOlder", false))
    }
}
