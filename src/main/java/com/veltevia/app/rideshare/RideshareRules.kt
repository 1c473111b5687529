/*
 * Checks an offer in a fixed order: platform toggle, minimum fare, maximum pickup minutes, the
 * optional trip-mile cap, then minimum hourly rate. The first failed check returns false. Values
 * equal to a threshold pass.
 */
package com.veltevia.app.rideshare

/**
 * Decides whether a [TripOffer] passes the user's [RideshareSettings] thresholds.
 */
object RideshareRules {
    fun shouldAccept(settings: RideshareSettings, offer: TripOffer): Boolean {
        when (offer.platform) {
            TripOffer.Platform.UBER -> if (!settings.uberEnabled) return false
            TripOffer.Platform.LYFT -> if (!settings.lyftEnabled) return false
        }
        if (offer.fareDollars < settings.minFare) return false
        if (offer.pickupMinutes > settings.maxPickupMinutes) return false
        if (settings.maxTripMilesEnabled) {
            val tripMi = offer.tripMiles
            // When trip miles are unknown, the offer is never rejected by the mile cap.
            if (tripMi != null && tripMi > settings.maxTripMiles) return false
        }
        if (offer.effectiveHourly() < settings.minHourly) return false
        return true
    }
}
