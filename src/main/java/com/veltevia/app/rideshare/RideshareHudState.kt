/*
 * Holds the rideshare HUD state in one process-wide object and rebuilds the whole message on every
 * change. onDecision turns an autopilot verdict into a snapshot and drops it if its key matches
 * the previous one. Otherwise it updates current, the recent list and the shift counters, posts
 * the snapshot to the offer history API, then calls publish. publish serializes everything
 * together with the current preferences and sends it to the relay control channel and to the
 * mirror clients. onCardReady later adds card URLs to snapshots by id and republishes.
 */
package com.veltevia.app.rideshare

import android.content.Context
import android.util.Log
import com.veltevia.app.server.MirrorClientHub
import com.veltevia.app.tunnel.DropletRelay
import com.veltevia.app.util.AppPreferences
import java.util.ArrayDeque
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the live rideshare decision state (the current offer verdict, a rolling
 * recent list and the shift counters) in memory and publishes it as a
 * `rideshare_hud` JSON message through the relay control channel and to all
 * connected mirror clients.
 */
object RideshareHudState {
    private const val TAG = "RideshareHud"
    /**
     * pushRecent trims the deque whenever its size goes past this cap, so recent never holds more
     * than 12 snapshots.
     */
    private const val MAX_RECENT = 12

    /** One scored offer as shown on the HUD. */
    private data class OfferSnap(
        val id: String,
        val platform: TripOffer.Platform,
        val fareDollars: Double,
        val pickupMinutes: Double,
        val tripMinutes: Double,
        val hourly: Double,
        val decision: String,   // "accept" | "decline" | "watch"
        val reason: String?,
        val at: Long,           // epoch ms
        val pickupMiles: Double?,
        val tripMiles: Double?,
        val pickupAddress: String?,
        val dropoffAddress: String?,
        val stops: Int?,
        val product: String?,
        val exclusive: Boolean,
        val note: String?,
        val audit: JSONObject?,
        val cardUrl: String? = null, // "/api/offers/{id}/card", set by onCardReady
    )

    /**
     * The most recently recorded snapshot. toJson sends it as JSON null until the first decision
     * and after reset.
     */
    @Volatile private var current: OfferSnap? = null
    /**
     * Newest snapshot first, because pushRecent adds at the front and trims from the back.
     */
    private val recent = ArrayDeque<OfferSnap>()

    /**
     * Null until ensureShiftStarted runs on the first recorded decision. reset sets it back to
     * null.
     */
    private var shiftStartedAt: Long? = null
    private var acceptedCount = 0
    private var declinedCount = 0
    /**
     * Only accepted fares add to this total. Watch and decline snapshots leave it unchanged.
     */
    private var earningsDollars = 0.0

    /**
     * Key of the last recorded decision. Only the immediately previous key is compared, so the
     * sequence A, B, A records A twice.
     */
    private var lastPublishKey: String? = null

    /** Drop all HUD state, including the shift counters. */
    fun reset() {
        current = null
        recent.clear()
        shiftStartedAt = null
        acceptedCount = 0
        declinedCount = 0
        earningsDollars = 0.0
        // Clearing the key means the same decision arriving after a reset is recorded again, not
        // treated as a repeat.
        lastPublishKey = null
    }

    /** Record a decision and re-publish. Returns the id of the recorded
     *  snapshot, or null if the decision was a skip or a repeat of the last one. */
    fun onDecision(
        context: Context,
        decision: OfferAutoPilot.Decision,
        audit: OfferAudit? = null,
        pinnedCardJpeg: ByteArray? = null,
    ): String? {
        // Skip returns before any state changes, persisting or publishing.
        when (decision) {
            OfferAutoPilot.Decision.Skip -> return null
            is OfferAutoPilot.Decision.Watch -> {
                // The snapshot, with its new UUID and audit JSON, is built before the repeat check
                // and is thrown away if the key matches.
                val snap = snap(
                    decision.offer,
                    decision.hourly,
                    decision = "watch",
                    reason = null,
                    audit = audit?.toJson(decision.offer, decision.hourly),
                )
                // The key starts with the decision kind, so a watch followed by an accept for the
                // same offer records both.
                val key = "watch|${OfferAutoPilot.offerKey(decision.offer)}"
                if (key == lastPublishKey) return null
                lastPublishKey = key
                current = snap
                pushRecent(snap)
                ensureShiftStarted()
                persistOffer(context, snap, pinnedCardJpeg)
                publish(context)
                return snap.id
            }
            is OfferAutoPilot.Decision.Accept -> {
                val snap = snap(
                    decision.offer,
                    decision.hourly,
                    decision = "accept",
                    reason = null,
                    audit = audit?.toJson(decision.offer, decision.hourly),
                )
                val key = "accept|${OfferAutoPilot.offerKey(decision.offer)}"
                if (key == lastPublishKey) return null
                lastPublishKey = key
                current = snap
                pushRecent(snap)
                ensureShiftStarted()
                // Counters move only after the repeat check passes. Two consecutive accepts of the
                // same offer at a 12.5 fare leave acceptedCount at 1 and earningsDollars at 12.5.
                acceptedCount += 1
                earningsDollars += decision.offer.fareDollars
                persistOffer(context, snap, pinnedCardJpeg)
                publish(context)
                return snap.id
            }
            is OfferAutoPilot.Decision.Decline -> {
                // Decline carries no hourly figure, so it is recomputed from the offer and used
                // for both the snapshot and the audit.
                val hr = decision.offer.effectiveHourly()
                val snap = snap(
                    decision.offer,
                    hr,
                    decision = "decline",
                    reason = decision.reason,
                    audit = audit?.toJson(decision.offer, hr),
                )
                // The reason is part of the key, so the same offer declined again for a different
                // reason is recorded and counted a second time.
                val key = "decline|${OfferAutoPilot.offerKey(decision.offer)}|${decision.reason}"
                if (key == lastPublishKey) return null
                lastPublishKey = key
                current = snap
                pushRecent(snap)
                ensureShiftStarted()
                declinedCount += 1
                persistOffer(context, snap, pinnedCardJpeg)
                publish(context)
                return snap.id
            }
        }
    }

    /** Push the current state snapshot to the mirror. */
    fun publish(context: Context) {
        // toJson reads the preferences on every call, so a settings change shows up on the next
        // publish.
        val msg = toJson(context)
        // The same message goes to the relay as a JSONObject and to the mirror clients as its
        // string form.
        DropletRelay.sendControl(msg)
        MirrorClientHub.broadcastText(msg.toString())
        Log.i(TAG, "published accepted=$acceptedCount declined=$declinedCount")
    }

    /** Set the card URL on the snapshots of [offerId] that have none yet and
     *  re-publish if anything changed. */
    fun onCardReady(context: Context, offerId: String) {
        // Built from the id that onDecision returned for the snapshot, which is what the matching
        // below compares against.
        val url = "/api/offers/$offerId/card"
        var touched = false
        // Only a snapshot without a URL is changed, so a second call for the same id changes
        // nothing and does not republish.
        current?.let { c -> if (c.id == offerId && c.cardUrl == null) { current = c.copy(cardUrl = url); touched = true } }
        if (recent.any { it.id == offerId && it.cardUrl == null }) {
            // The deque is rebuilt with copies because the snapshot fields are immutable. Order
            // and size stay the same.
            val rewritten = ArrayDeque<OfferSnap>(recent.size)
            for (s in recent) rewritten.addLast(if (s.id == offerId && s.cardUrl == null) s.copy(cardUrl = url) else s)
            recent.clear(); recent.addAll(rewritten)
            touched = true
        }
        if (touched) {
            Log.i(TAG, "card ready for $offerId — republishing HUD")
            publish(context)
        }
    }

    private fun ensureShiftStarted() {
        // Later decisions keep the first start time until reset.
        if (shiftStartedAt == null) shiftStartedAt = System.currentTimeMillis()
    }

    private fun pushRecent(s: OfferSnap) {
        recent.addFirst(s)
        // Drops the oldest entries from the back. With 12 stored, a 13th push removes the one that
        // had been there longest.
        while (recent.size > MAX_RECENT) recent.removeLast()
    }

    /** Post the decision to the offer history API, with the optional pinned card JPEG. */
    private fun persistOffer(context: Context, s: OfferSnap, pinnedCardJpeg: ByteArray? = null) {
        // The platform maps to the same lowercase strings that offerJson uses. cardUrl is not part
        // of this payload.
        OfferHistoryApi.postDecision(
            context,
            OfferHistoryApi.OfferSnapPayload(
                s.id,
                when (s.platform) {
                    TripOffer.Platform.UBER -> "uber"
                    TripOffer.Platform.LYFT -> "lyft"
                },
                s.decision,
                s.reason,
                s.fareDollars,
                s.pickupMinutes,
                s.tripMinutes,
                s.hourly,
                s.at,
                s.pickupMiles,
                s.tripMiles,
                s.pickupAddress,
                s.dropoffAddress,
                s.stops,
                s.product,
                s.exclusive,
                s.note,
                s.audit,
            ),
            pinnedCardJpeg,
        )
    }

    /**
     * Every snapshot gets a fresh random id and the wall-clock time of creation, even when the
     * same offer is seen again.
     */
    private fun snap(offer: TripOffer, hourly: Double, decision: String, reason: String?, audit: JSONObject?): OfferSnap =
        OfferSnap(
            id = UUID.randomUUID().toString(),
            platform = offer.platform,
            fareDollars = offer.fareDollars,
            pickupMinutes = offer.pickupMinutes,
            tripMinutes = offer.tripMinutes,
            hourly = hourly,
            decision = decision,
            reason = reason,
            at = System.currentTimeMillis(),
            pickupMiles = offer.pickupMiles,
            tripMiles = offer.tripMiles,
            pickupAddress = offer.pickupAddress,
            dropoffAddress = offer.dropoffAddress,
            stops = offer.stops,
            product = offer.product,
            exclusive = offer.exclusive,
            note = offer.note,
            audit = audit,
        )

    // --- Serialization ---------------------------------------------------

    private fun toJson(context: Context): JSONObject {
        val settings = AppPreferences.rideshareSettings(context)
        // The envelope carries version 1 and type rideshare_hud. recent is written in deque order,
        // newest first.
        return JSONObject()
            .put("v", 1)
            .put("type", "rideshare_hud")
            .put("ts", System.currentTimeMillis())
            .put("current", current?.let { offerJson(it) } ?: JSONObject.NULL)
            .put("recent", JSONArray().apply { recent.forEach { put(offerJson(it)) } })
            .put("shift", JSONObject()
                .put("startedAt", shiftStartedAt ?: JSONObject.NULL)
                .put("acceptedCount", acceptedCount)
                .put("declinedCount", declinedCount)
                .put("earningsDollars", earningsDollars))
            .put("settings", JSONObject()
                .put("autoAcceptEnabled", settings.autoAcceptEnabled)
                .put("autoDeclineEnabled", settings.autoDeclineEnabled)
                .put("uberEnabled", settings.uberEnabled)
                .put("lyftEnabled", settings.lyftEnabled)
                .put("minFare", settings.minFare)
                .put("minHourly", settings.minHourly)
                .put("maxPickupMinutes", settings.maxPickupMinutes)
                .put("maxTripMilesEnabled", settings.maxTripMilesEnabled)
                .put("maxTripMiles", settings.maxTripMiles))
    }

    /**
     * Nullable fields are written as JSONObject.NULL, because putting a plain null would remove
     * the key. This way every key is always present.
     */
    private fun offerJson(o: OfferSnap): JSONObject = JSONObject()
        .put("id", o.id)
        .put("platform", when (o.platform) {
            TripOffer.Platform.UBER -> "uber"
            TripOffer.Platform.LYFT -> "lyft"
        })
        .put("fareDollars", o.fareDollars)
        .put("pickupMinutes", o.pickupMinutes)
        .put("tripMinutes", o.tripMinutes)
        .put("hourly", o.hourly)
        .put("decision", o.decision)
        .put("reason", o.reason ?: JSONObject.NULL)
        .put("at", o.at)
        .put("pickupMiles", o.pickupMiles ?: JSONObject.NULL)
        .put("tripMiles", o.tripMiles ?: JSONObject.NULL)
        .put("pickupAddress", o.pickupAddress ?: JSONObject.NULL)
        .put("dropoffAddress", o.dropoffAddress ?: JSONObject.NULL)
        .put("stops", o.stops ?: JSONObject.NULL)
        .put("product", o.product ?: JSONObject.NULL)
        .put("exclusive", o.exclusive)
        .put("note", o.note ?: JSONObject.NULL)
        .put("cardUrl", o.cardUrl ?: JSONObject.NULL)
}
