/*
 * Tests the Uber and Lyft sync paths against the test site. Each test seeds an accepted offer,
 * feed entries on the site and a driver-site cookie, then presses the card's sync button and waits
 * until the status loses its ellipsis. Passing runs expect the done string with counts 1, 0, 1, 0
 * and the trip's total written onto offer o1. Runs with no cookie expect the need-login strings,
 * and a reply that breaks off expects the failure text. The last test calls UberSyncActivity's
 * bridge directly and reads the toast.
 */
package com.veltevia.app

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import com.veltevia.app.ubersync.UberSyncActivity
import com.veltevia.app.util.AppPreferences
import com.veltevia.app.util.PublicLanding
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class EarningsPaneTest : AppTest() {
    /**
     * One instant per test, so the offer's decision time and the trip's end time are set from the
     * same moment.
     */
    private val tripEnd = Instant.now()

    /** An accepted offer the feeds' trip settles, decided ten minutes before the trip ended. */
    private fun acceptedOffer(platform: String) {
        // decidedAt is 600 seconds before the trip ended, as the doc comment says.
        site.offers["o1"] = JSONObject().put("id", "o1").put("platform", platform).put("decision", "accept")
            .put("fareDollars", 14.0).put("decidedAt", tripEnd.minusSeconds(600).toString())
    }

    /**
     * recognizedAt is in epoch seconds, while offers carry ISO strings. The total of 16.5 is the
     * fare of 13.5 plus the tip of 3.0.
     */
    private fun uberTrip() = JSONObject().put("uuid", "t1").put("type", "TRIP").put("status", "COMPLETED")
        .put("recognizedAt", tripEnd.epochSecond).put("fare", 13.5).put("tip", 3.0).put("total", 16.5)

    private fun syncFromCard(activity: MainActivity, platform: String): String {
        // Ids are looked up by name, so one helper serves both platforms; for example, "uber"
        // gives uberSyncCardStatus.
        val status = activity.findViewById<TextView>(resources(activity, "${platform}SyncCardStatus"))
        activity.findViewById<View>(resources(activity, "${platform}SyncCard")).performClick()
        activity.findViewById<View>(resources(activity, "${platform}SyncNowButton")).performClick()
        // The status contains "…" while a sync is running, and the wait ends once it is gone.
        settle { !status.text.contains("…") }
        return status.text.toString()
    }

    /** A Lyft driver site session, on the stand-in's Lyft feed. */
    private fun lyftSession() {
        val feed = "${site.url}/lyft/earnings/timeframes"
        AppPreferences.setLyftFeedApiUrl(app, feed)
        CookieManager.getInstance().setCookie(feed, "lyft_session=1")
    }

    private fun resources(activity: MainActivity, id: String) = activity.resources.getIdentifier(id, "id", activity.packageName)

    @Test
    fun `Uber sync now posts the feed's trips and shows the counts`() {
        signIn()
        acceptedOffer("uber")
        // The promotion entry goes into the feed next to the trip. The expected counts are matched
        // 1, updated 0, created 1, unmatched 0.
        site.uberActivities.put(uberTrip()).put(JSONObject().put("type", "PROMOTION"))
        // Set before launch, so the sync finds a driver-site session.
        CookieManager.getInstance().setCookie("https://drivers.uber.com", "sid=0123456789abcdef0123456789")
        val activity = launch().get()
        assertEquals(activity.getString(R.string.uber_sync_done, 1, 0, 1, 0), syncFromCard(activity, "uber"))
        assertEquals(16.5, site.offers["o1"]!!.getDouble("uberTotalDollars"), 0.0)
    }

    @Test
    fun `without a driver site session sync now asks to sign in there`() {
        signIn()
        val activity = launch().get()
        // Neither platform has a cookie in this test, so both cards are expected to ask for
        // sign-in.
        assertEquals(activity.getString(R.string.uber_sync_need_login), syncFromCard(activity, "uber"))
        assertEquals(activity.getString(R.string.lyft_sync_need_login), syncFromCard(activity, "lyft"))
    }

    @Test
    fun `Lyft sync now posts the feed's timeframes`() {
        signIn()
        acceptedOffer("lyft")
        lyftSession()
        site.lyftTimeframes.put(JSONObject().put("id", "r1").put("status", "completed").put("endedAt", tripEnd.toString())
            .put("fare", 14.0).put("total", 15.0))
        val activity = launch().get()
        assertEquals(activity.getString(R.string.lyft_sync_done, 1, 0, 1, 0), syncFromCard(activity, "lyft"))
        assertEquals(15.0, site.offers["o1"]!!.getDouble("lyftTotalDollars"), 0.0)
    }

    @Test
    fun `a Lyft sync whose reply breaks off says it failed`() {
        signIn()
        lyftSession()
        val activity = launch().get()
        // Switched after launch, so only the sync's request goes to the server that breaks off.
        System.setProperty(PublicLanding.STUB_URL_PROPERTY, brokenReplyUrl())
        assertEquals(activity.getString(R.string.lyft_sync_failed, "unexpected end of stream"), syncFromCard(activity, "lyft"))
    }

    @Test
    fun `the Uber screen posts the feed its page delivers`() {
        signIn()
        acceptedOffer("uber")
        val activity = Robolectric.buildActivity(UberSyncActivity::class.java).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.uberSyncWebView))
        // With the stub property set, the earnings home resolves to the site's
        // /earnings/activities.
        assertEquals("${site.url}/earnings/activities", web.lastLoadedUrl)
        val bridge = web.getJavascriptInterface("AndroidUberSync") as UberSyncActivity.Bridge
        // The body has the shape the page delivers: status "success" with data.activities holding
        // one trip.
        bridge.onFeed(JSONObject().put("status", "success").put("data", JSONObject().put("activities", JSONArray().put(uberTrip()))).toString())
        // The post finishes asynchronously, so the test waits for a toast before comparing it.
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.uber_sync_done, 1, 0, 1, 0), ShadowToast.getTextOfLatestToast())
    }
}
