package com.veltevia.app.rideshare

import org.json.JSONArray
import org.json.JSONObject

/**
 * What the accessibility service read for one decision: the screen texts, the package they came
 * from and the settings in force. Stored with the decision so it says why it was taken.
 */
class OfferAudit(
    private val texts: List<String>,
    private val sourcePackage: String,
    private val settings: RideshareSettings,
) {
    fun toJson(offer: TripOffer, hourly: Double): JSONObject {
        val tripMiles = offer.tripMiles
        return JSONObject()
            .put("package", sourcePackage)
            .put("texts", JSONArray(texts))
            .put("offer", JSONObject()
                .put("fareDollars", offer.fareDollars)
                .put("pickupMinutes", offer.pickupMinutes)
                .put("tripMinutes", offer.tripMinutes)
                .put("tripMiles", tripMiles ?: JSONObject.NULL)
                .put("hourly", hourly))
            .put("rules", JSONObject()
                .put("minFare", offer.fareDollars >= settings.minFare)
                .put("maxPickupMinutes", offer.pickupMinutes <= settings.maxPickupMinutes)
                .put("maxTripMiles", !settings.maxTripMilesEnabled || tripMiles == null || tripMiles <= settings.maxTripMiles)
                .put("minHourly", offer.effectiveHourly() >= settings.minHourly))
            .put("settings", JSONObject()
                .put("autoAcceptEnabled", settings.autoAcceptEnabled)
                .put("autoDeclineEnabled", settings.autoDeclineEnabled)
                .put("minFare", settings.minFare)
                .put("minHourly", settings.minHourly)
                .put("maxPickupMinutes", settings.maxPickupMinutes)
                .put("maxTripMilesEnabled", settings.maxTripMilesEnabled)
                .put("maxTripMiles", settings.maxTripMiles))
    }
}
