package com.veltevia.app.rideshare

/** A normalized ride offer. */
data class TripOffer(
    val platform: Platform,
    val fareDollars: Double,
    val pickupMinutes: Double,
    val tripMinutes: Double,
    val pickupMiles: Double? = null,
    val tripMiles: Double? = null,
    val pickupAddress: String? = null,
    val dropoffAddress: String? = null,
    val stops: Int? = null,
    val product: String? = null,
    val exclusive: Boolean = false,
    val note: String? = null,
) {
    enum class Platform { UBER, LYFT }

    /** Dollars per hour, counting pickup time as well as trip time. */
    fun effectiveHourly(): Double {
        val totalMin = pickupMinutes + tripMinutes
        // A zero or negative total returns 0 rather than dividing by zero or reporting a negative
        // rate.
        if (totalMin <= 0.0) return 0.0
        // For example, $12 over 5 pickup plus 15 trip minutes gives 12 / 20 * 60 = $36/hr.
        return fareDollars / totalMin * 60.0
    }
}
