package com.veltevia.app.rideshare

/**
 * Turns a parsed [TripOffer] into the verdict the accessibility service acts on.
 */
object OfferAutoPilot {
    sealed class Decision {
        data object Skip : Decision()
        data class Watch(val offer: TripOffer, val hourly: Double) : Decision()
        data class Accept(val offer: TripOffer, val hourly: Double) : Decision()
        data class Decline(val offer: TripOffer, val reason: String) : Decision()
    }

    /** Same figures read again from the screen give the same key. */
    fun offerKey(offer: TripOffer): String =
        listOf(
            offer.platform,
            offer.fareDollars,
            offer.pickupMinutes,
            offer.tripMinutes,
            offer.pickupMiles,
            offer.tripMiles,
        ).joinToString("|")

    fun decide(settings: RideshareSettings, offer: TripOffer): Decision {
        val handled = when (offer.platform) {
            TripOffer.Platform.UBER -> settings.uberEnabled
            TripOffer.Platform.LYFT -> settings.lyftEnabled
        }
        if (!handled) return Decision.Skip
        val hourly = offer.effectiveHourly()
        if (RideshareRules.shouldAccept(settings, offer)) {
            return if (settings.autoAcceptEnabled) Decision.Accept(offer, hourly) else Decision.Watch(offer, hourly)
        }
        if (!settings.autoDeclineEnabled) return Decision.Watch(offer, hourly)
        return Decision.Decline(offer, missedThreshold(settings, offer))
    }

    /** The first threshold the offer misses, in RideshareRules' order. */
    private fun missedThreshold(settings: RideshareSettings, offer: TripOffer): String {
        val tripMiles = offer.tripMiles
        return when {
            offer.fareDollars < settings.minFare -> "fare_below_min"
            offer.pickupMinutes > settings.maxPickupMinutes -> "pickup_too_long"
            settings.maxTripMilesEnabled && tripMiles != null && tripMiles > settings.maxTripMiles -> "trip_too_long"
            else -> "hourly_below_min"
        }
    }
}
