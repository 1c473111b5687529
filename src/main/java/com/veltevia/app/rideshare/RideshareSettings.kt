package com.veltevia.app.rideshare

import com.veltevia.app.util.AppPreferences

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
    val maxTripMiles: Int = AppPreferences.DEFAULT_MAX_TRIP_MILES,

    // Turns the on-screen rule-decision watermark on/off. Defaults OFF.
    val ruleWatermarkEnabled: Boolean = false,
)
