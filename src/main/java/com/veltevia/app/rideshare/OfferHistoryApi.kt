package com.veltevia.app.rideshare

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.veltevia.app.util.AppPreferences
import com.veltevia.app.util.PublicLanding
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** Records decisions, their pinned cards and shift ends with the offer history API. */
object OfferHistoryApi {
    private const val TAG = "OfferHistoryApi"
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val JPEG = "image/jpeg".toMediaType()
    private val mainHandler = Handler(Looper.getMainLooper())

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    data class OfferSnapPayload(
        val id: String,
        val platform: String,
        val decision: String,
        val reason: String?,
        val fareDollars: Double,
        val pickupMinutes: Double,
        val tripMinutes: Double,
        val hourly: Double,
        val at: Long,
        val pickupMiles: Double?,
        val tripMiles: Double?,
        val pickupAddress: String?,
        val dropoffAddress: String?,
        val stops: Int?,
        val product: String?,
        val exclusive: Boolean,
        val note: String?,
        val audit: JSONObject?,
    )

    /** POSTs the decision, then uploads [pinnedCardJpeg] as its card. Nothing is sent without a token. */
    fun postDecision(context: Context, payload: OfferSnapPayload, pinnedCardJpeg: ByteArray?) {
        val app = context.applicationContext
        val token = AppPreferences.apiAuthToken(app) ?: return
        val body = JSONObject()
            .put("id", payload.id)
            .put("platform", payload.platform)
            .put("decision", payload.decision)
            .put("reason", payload.reason)
            .put("fareDollars", payload.fareDollars)
            .put("pickupMinutes", payload.pickupMinutes)
            .put("tripMinutes", payload.tripMinutes)
            .put("hourly", payload.hourly)
            .put("decidedAt", Instant.ofEpochMilli(payload.at).toString())
            .put("pickupMiles", payload.pickupMiles)
            .put("tripMiles", payload.tripMiles)
            .put("pickupAddress", payload.pickupAddress)
            .put("dropoffAddress", payload.dropoffAddress)
            .put("stops", payload.stops)
            .put("product", payload.product)
            .put("exclusive", payload.exclusive)
            .put("note", payload.note)
            .put("audit", payload.audit)
        val request = Request.Builder()
            .url(PublicLanding.apiOffersUrl())
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(JSON))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "decision post failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    if (!r.isSuccessful) {
                        Log.w(TAG, "decision post HTTP ${r.code}")
                        return
                    }
                    if (pinnedCardJpeg != null) uploadCard(app, token, payload.id, pinnedCardJpeg)
                }
            }
        })
    }

    private fun uploadCard(context: Context, token: String, offerId: String, jpeg: ByteArray) {
        val request = Request.Builder()
            .url(PublicLanding.apiOfferCardUrl(offerId))
            .header("Authorization", "Bearer $token")
            .post(jpeg.toRequestBody(JPEG))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "card upload failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    // RideshareHudState is only touched on the main thread.
                    if (r.isSuccessful) mainHandler.post { RideshareHudState.onCardReady(context, offerId) }
                    else Log.w(TAG, "card upload HTTP ${r.code}")
                }
            }
        })
    }

    fun endCurrentShift(context: Context) {
        val token = AppPreferences.apiAuthToken(context) ?: return
        val request = Request.Builder()
            .url(PublicLanding.apiShiftEndUrl())
            .header("Authorization", "Bearer $token")
            .post("{}".toRequestBody(JSON))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "shift end failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { r -> Log.i(TAG, "shift end HTTP ${r.code}") }
            }
        })
    }
}
