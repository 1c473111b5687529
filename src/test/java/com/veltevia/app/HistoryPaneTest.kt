/*
 * Tests the history pane against the test site. Offers are seeded either directly into site.offers
 * or through RideshareHudState.onDecision, and the pane is opened from the bottom navigation. The
 * tests then wait for the list, the detail sheet, the card image or the status to change. They
 * check today's rows and the sheet's fare, distance and card, a card download that fails, the
 * empty message for an older day, and the sign-in gate shown without a token.
 */
package com.veltevia.app

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veltevia.app.rideshare.OfferAutoPilot
import com.veltevia.app.rideshare.RideshareHudState
import com.veltevia.app.rideshare.TripOffer
import com.veltevia.app.util.PublicLanding
import java.io.ByteArrayOutputStream
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class HistoryPaneTest : AppTest() {
    /**
     * Fills every field the pane reads, with dropoff and note as JSON nulls, as a screen without
     * them would leave.
     */
    private fun record(id: String, decision: String, fare: Double, at: Instant) {
        site.offers[id] = JSONObject().put("id", id).put("platform", "uber").put("decision", decision)
            .put("fareDollars", fare).put("hourly", 36.0).put("pickupMinutes", 5).put("tripMinutes", 15)
            .put("tripMiles", 6.2).put("pickupAddress", "12 Main St").put("decidedAt", at.toString())
            .put("dropoffAddress", JSONObject.NULL).put("note", JSONObject.NULL)
    }

    private fun openHistory(): MainActivity = launch().get().also {
        it.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_history
    }

    /**
     * Recurses through view groups and collects every TextView's text. Other views contribute
     * nothing.
     */
    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun `today's offers are listed and a tap opens the sheet with its card`() {
        signIn()
        // Decided from a screen without addresses or a note.
        val offer = TripOffer(TripOffer.Platform.UBER, 12.5, 5.0, 15.0, tripMiles = 6.2)
        // An 8 by 8 JPEG serves as the pinned card.
        val card = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
        // onDecision is expected to return the offer id here; a null fails the test at once.
        val id = RideshareHudState.onDecision(app, OfferAutoPilot.Decision.Accept(offer, 37.5), pinnedCardJpeg = card)!!
        // Waits until the card has reached the site, so the sheet can load it later.
        settle { site.cards.containsKey(id) }
        record("d1", "decline", 6.0, Instant.now().minusSeconds(60))
        val activity = openHistory()
        val list = activity.findViewById<LinearLayout>(R.id.historyOfferList)
        // Two rows: the accept just made and the decline from a minute earlier. Row 0 is expected
        // to be the $12.50 accept.
        settle { list.childCount == 2 }
        assertEquals(activity.getString(R.string.history_today), activity.findViewById<TextView>(R.id.historyDayLabel).text.toString())
        val row = list.getChildAt(0)
        assertEquals("$12.50", row.findViewById<TextView>(R.id.historyOfferFare).text.toString())
        assertEquals(activity.getString(R.string.history_decision_accept), row.findViewById<TextView>(R.id.historyOfferDecision).text.toString())
        assertEquals("uber", row.findViewById<TextView>(R.id.historyOfferPlace).text.toString())

        row.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("$12.50", sheet.findViewById<TextView>(R.id.historyDetailFare).text.toString())
        // Built from the offer's 6.2 tripMiles.
        assertEquals("6.2 mi trip", sheet.findViewById<TextView>(R.id.historyDetailDistance).text.toString())
        settle { sheet.findViewById<View>(R.id.historyDetailCardImage).visibility == View.VISIBLE }
        // Missing addresses and the missing note must not show as the text "null", either in the
        // list or in the sheet.
        assertTrue((texts(list) + texts(sheet.window!!.decorView)).none { it.contains("null") })
    }

    @Test
    fun `a card whose download breaks off shows that it failed`() {
        signIn()
        record("c1", "accept", 9.0, Instant.now())
        val activity = openHistory()
        val list = activity.findViewById<LinearLayout>(R.id.historyOfferList)
        settle { list.childCount == 1 }
        // Switched after the list has loaded, so only the card download reaches the server that
        // breaks off.
        System.setProperty(PublicLanding.STUB_URL_PROPERTY, brokenReplyUrl())
        list.getChildAt(0).performClick()
        val status = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.historyDetailCardMissing)
        settle { status.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.history_detail_card_failed), status.text.toString())
    }

    @Test
    fun `an older day without offers says so`() {
        signIn()
        // Three days back, 259,200 seconds, so neither today nor yesterday has an offer.
        record("old", "watch", 9.0, Instant.now().minusSeconds(3 * 86_400))
        val activity = openHistory()
        val older = activity.findViewById<View>(R.id.historyDayOlder)
        // The older-day button is enabled only once the pane has loaded.
        settle { older.isEnabled }
        older.performClick()
        val status = activity.findViewById<TextView>(R.id.historyStatus)
        settle { status.text.toString() == activity.getString(R.string.history_empty) }
        // One step back from today is yesterday, which is empty here.
        assertEquals(activity.getString(R.string.history_yesterday), activity.findViewById<TextView>(R.id.historyDayLabel).text.toString())
    }

    @Test
    fun `without a token the pane shows the gate`() {
        // No signIn, so no token is stored.
        val activity = openHistory()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.historyGate).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.historyContent).visibility)
    }
}
