/*
 * Keeps app settings in one private SharedPreferences file and gives each setting its own typed
 * getter and setter, so callers never handle keys. Every access goes through prefs(), which opens
 * the same named file from the application context. Every write uses apply(), which queues the
 * change and returns without reporting whether it was saved. rideshareSettings reads all
 * ride-filter values into one RideshareSettings snapshot, but each field has its own setter, so
 * changing several fields takes several separate edits. Auth values are trimmed and read as absent
 * when empty, and clearing the token also clears the email.
 */
package com.veltevia.app.util

import android.content.Context
import android.content.SharedPreferences
import com.veltevia.app.rideshare.RideshareSettings

object AppPreferences {
    private const val PREFS = "ryde_mirror_prefs"
    private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
    private const val KEY_API_AUTH_TOKEN = "api_auth_token"
    private const val KEY_API_AUTH_EMAIL = "api_auth_email"

    private const val KEY_UBER_EARNINGS_SYNC = "uber_earnings_sync_enabled"
    private const val KEY_UBER_EARNINGS_LAST_SYNC = "uber_earnings_last_sync_at"

    private const val KEY_LYFT_EARNINGS_SYNC = "lyft_earnings_sync_enabled"
    private const val KEY_LYFT_EARNINGS_LAST_SYNC = "lyft_earnings_last_sync_at"
    private const val KEY_LYFT_FEED_API_URL = "lyft_feed_api_url"

    private const val KEY_RS_AUTO_ACCEPT = "rs_auto_accept"
    private const val KEY_RS_AUTO_DECLINE = "rs_auto_decline"
    /**
     * This key is only read, as the default for both auto-accept and auto-decline when their own
     * keys are unset; nothing here writes it.
     */
    private const val KEY_RS_AUTO_LEGACY = "rs_auto_select"
    private const val KEY_RS_UBER = "rs_uber"
    private const val KEY_RS_LYFT = "rs_lyft"
    private const val KEY_RS_MIN_FARE = "rs_min_fare"
    private const val KEY_RS_MIN_HOURLY = "rs_min_hourly"
    private const val KEY_RS_MAX_PICKUP = "rs_max_pickup_min"
    private const val KEY_RS_MAX_TRIP_MILES_ENABLED = "rs_max_trip_miles_enabled"
    private const val KEY_RS_MAX_TRIP_MILES = "rs_max_trip_miles"
    private const val KEY_RS_RULE_WATERMARK = "rs_rule_watermark"

    /**
     * These defaults are internal, so other code in the module can use them; here they are only
     * the fallbacks in rideshareSettings.
     */
    internal const val DEFAULT_MIN_FARE = 8.0
    internal const val DEFAULT_MIN_HOURLY = 30.0
    internal const val DEFAULT_MAX_PICKUP = 10
    internal const val DEFAULT_MAX_TRIP_MILES = 25
    /**
     * This floor is applied both when writing and when reading, so a stored 0 or a negative trip
     * limit comes back as 1.
     */
    private const val MIN_MAX_TRIP_MILES = 1

    private const val KEY_UPDATE_SOFT_DISMISSED = "update_soft_dismissed_code"
    private const val KEY_UPDATE_LAST_CHECK = "update_last_check_at"

    /**
     * This returns true until a value has been written.
     */
    fun keepScreenOn(context: Context): Boolean =
        prefs(context).getBoolean(KEY_KEEP_SCREEN_ON, true)

    fun setKeepScreenOn(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_KEEP_SCREEN_ON, enabled).apply()
    }

    fun apiAuthToken(context: Context): String? =
        prefs(context).getString(KEY_API_AUTH_TOKEN, null)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The token is trimmed first. If it is null or blank, the token and the email are both removed
     * in one edit. Otherwise the trimmed token is stored and any existing email is left unchanged.
     * For example, "  abc " is stored as "abc", while "   " clears both keys.
     */
    fun setApiAuthToken(context: Context, token: String?) {
        val e = prefs(context).edit()
        val t = token?.trim()
        if (t.isNullOrEmpty()) {
            e.remove(KEY_API_AUTH_TOKEN)
            e.remove(KEY_API_AUTH_EMAIL)
        } else {
            e.putString(KEY_API_AUTH_TOKEN, t)
        }
        e.apply()
    }

    fun apiAuthEmail(context: Context): String? =
        prefs(context).getString(KEY_API_AUTH_EMAIL, null)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A blank email removes only the email key and leaves the token in place.
     */
    fun setApiAuthEmail(context: Context, email: String?) {
        val t = email?.trim()
        val e = prefs(context).edit()
        if (t.isNullOrEmpty()) e.remove(KEY_API_AUTH_EMAIL) else e.putString(KEY_API_AUTH_EMAIL, t)
        e.apply()
    }

    fun clearApiAuth(context: Context) {
        prefs(context).edit()
            .remove(KEY_API_AUTH_TOKEN)
            .remove(KEY_API_AUTH_EMAIL)
            .apply()
    }

    fun rideshareSettings(context: Context): RideshareSettings {
        val p = prefs(context)
        // This is a migration fallback. If only rs_auto_select=true is stored, both auto-accept
        // and auto-decline read as true. Once either one is written through its own setter, its
        // own key takes precedence.
        val legacyAuto = p.getBoolean(KEY_RS_AUTO_LEGACY, false)
        // Fares are stored as Float, so a Double does not round-trip exactly: 8.1 reads back as
        // about 8.100000381. maxTripMiles is clamped again on read so that a stored value below 1
        // still gives 1.
        return RideshareSettings(
            autoAcceptEnabled = p.getBoolean(KEY_RS_AUTO_ACCEPT, legacyAuto),
            autoDeclineEnabled = p.getBoolean(KEY_RS_AUTO_DECLINE, legacyAuto),
            uberEnabled = p.getBoolean(KEY_RS_UBER, true),
            lyftEnabled = p.getBoolean(KEY_RS_LYFT, true),
            minFare = p.getFloat(KEY_RS_MIN_FARE, DEFAULT_MIN_FARE.toFloat()).toDouble(),
            minHourly = p.getFloat(KEY_RS_MIN_HOURLY, DEFAULT_MIN_HOURLY.toFloat()).toDouble(),
            maxPickupMinutes = p.getInt(KEY_RS_MAX_PICKUP, DEFAULT_MAX_PICKUP),
            maxTripMilesEnabled = p.getBoolean(KEY_RS_MAX_TRIP_MILES_ENABLED, false),
            maxTripMiles = p.getInt(KEY_RS_MAX_TRIP_MILES, DEFAULT_MAX_TRIP_MILES)
                .coerceAtLeast(MIN_MAX_TRIP_MILES),
            ruleWatermarkEnabled = p.getBoolean(KEY_RS_RULE_WATERMARK, false),
        )
    }

    fun setRideshareAutoAccept(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_RS_AUTO_ACCEPT, enabled).apply()
    }

    fun setRideshareRuleWatermark(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_RS_RULE_WATERMARK, enabled).apply()
    }

    fun setRideshareAutoDecline(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_RS_AUTO_DECLINE, enabled).apply()
    }

    fun setRideshareUber(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_RS_UBER, enabled).apply()
    }

    fun setRideshareLyft(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_RS_LYFT, enabled).apply()
    }

    /**
     * This setter does no clamping, so a negative or zero fare is stored as given.
     */
    fun setRideshareMinFare(context: Context, dollars: Double) {
        prefs(context).edit().putFloat(KEY_RS_MIN_FARE, dollars.toFloat()).apply()
    }

    fun setRideshareMinHourly(context: Context, dollarsPerHour: Double) {
        prefs(context).edit().putFloat(KEY_RS_MIN_HOURLY, dollarsPerHour.toFloat()).apply()
    }

    /**
     * A negative value is stored as 0, for example -5 becomes 0. The read path does not clamp this
     * value.
     */
    fun setRideshareMaxPickupMinutes(context: Context, minutes: Int) {
        prefs(context).edit().putInt(KEY_RS_MAX_PICKUP, minutes.coerceAtLeast(0)).apply()
    }

    fun setRideshareMaxTripMilesEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_RS_MAX_TRIP_MILES_ENABLED, enabled).apply()
    }

    /**
     * A value below the floor is raised to 1, so 0 is stored as 1.
     */
    fun setRideshareMaxTripMiles(context: Context, miles: Int) {
        prefs(context).edit()
            .putInt(KEY_RS_MAX_TRIP_MILES, miles.coerceAtLeast(MIN_MAX_TRIP_MILES))
            .apply()
    }

    fun uberEarningsSyncEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_UBER_EARNINGS_SYNC, false)

    fun setUberEarningsSyncEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_UBER_EARNINGS_SYNC, enabled).apply()
    }

    /**
     * This returns 0L if no sync time has been recorded.
     */
    fun uberEarningsLastSyncAt(context: Context): Long =
        prefs(context).getLong(KEY_UBER_EARNINGS_LAST_SYNC, 0L)

    fun setUberEarningsLastSyncAt(context: Context, epochMs: Long) {
        prefs(context).edit().putLong(KEY_UBER_EARNINGS_LAST_SYNC, epochMs).apply()
    }

    fun lyftEarningsSyncEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_LYFT_EARNINGS_SYNC, false)

    fun setLyftEarningsSyncEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_LYFT_EARNINGS_SYNC, enabled).apply()
    }

    fun lyftEarningsLastSyncAt(context: Context): Long =
        prefs(context).getLong(KEY_LYFT_EARNINGS_LAST_SYNC, 0L)

    fun setLyftEarningsLastSyncAt(context: Context, epochMs: Long) {
        prefs(context).edit().putLong(KEY_LYFT_EARNINGS_LAST_SYNC, epochMs).apply()
    }

    /**
     * An empty or whitespace-only stored URL reads as null. The setter stores any string
     * unchanged, so writing "" acts as an unset on read even though the key remains.
     */
    fun lyftFeedApiUrl(context: Context): String? =
        prefs(context).getString(KEY_LYFT_FEED_API_URL, null)?.takeIf { it.isNotBlank() }

    fun setLyftFeedApiUrl(context: Context, url: String) {
        prefs(context).edit().putString(KEY_LYFT_FEED_API_URL, url).apply()
    }

    fun updateSoftDismissedCode(context: Context): Long =
        prefs(context).getLong(KEY_UPDATE_SOFT_DISMISSED, 0L)

    /**
     * The code is stored as given, with no comparison against the value already saved.
     */
    fun setUpdateSoftDismissedCode(context: Context, latestVersionCode: Long) {
        prefs(context).edit().putLong(KEY_UPDATE_SOFT_DISMISSED, latestVersionCode).apply()
    }

    fun updateLastCheckAt(context: Context): Long =
        prefs(context).getLong(KEY_UPDATE_LAST_CHECK, 0L)

    fun setUpdateLastCheckAt(context: Context, epochMs: Long) {
        prefs(context).edit().putLong(KEY_UPDATE_LAST_CHECK, epochMs).apply()
    }

    /**
     * The application context is used here, and MODE_PRIVATE limits the file to this app.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
