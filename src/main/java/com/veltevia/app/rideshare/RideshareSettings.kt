package com.veltevia.app.rideshare

/**
 * User-tunable rideshare settings: which platforms are handled, whether
 * auto-accept / auto-decline are on, and the offer thresholds.
 */
data class RideshareSettings(
    val autoAcceptEnabled: Boolean,
    val autoDeclineEnabled: Boolean,
    val uberEnabled: Boolean,
    val lyftEnabled: Boolean,

    // Thresholds
    val minFare: Double,            // $
    val minHourly: Double,          // $/hr
    val maxPickupMinutes: Int,
    val maxTripMilesEnabled: Boolean = false,
    val maxTripMiles: Int = 25,

    // Turns the on-screen rule-decision watermark on/off. Defaults OFF.
    val ruleWatermarkEnabled: Boolean = false,
)
