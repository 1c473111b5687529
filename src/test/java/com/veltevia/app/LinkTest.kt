/*
 * Tests the app's incoming links. open launches MainActivity and then passes it an ACTION_VIEW
 * intent through newIntent. A join link for a car session from the site either signs in and
 * attaches the session when membership is paid, or shows the membership dialog when it is not. An
 * auth link stores its token until sign-out, and scanned text that is not a link is refused with a
 * toast.
 */
package com.veltevia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.zxing.client.android.Intents
import com.veltevia.app.session.MirrorSessionManager
import com.veltevia.app.util.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LinkTest : AppTest() {
    private fun open(link: String) = launch().apply {
        // Delivered to the running activity as a new intent, not as the launch intent.
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    @Test
    fun `a join link attaches the car session and claims the phone`() {
        // The claim in the join link succeeds only with a paid membership.
        site.membershipPaid = true
        val (sessionId, code) = site.newCarSession()
        val activity = open("veltevia://join?s=$sessionId&k=$code").get()
        // The claim completes asynchronously, so the test waits until a token is stored.
        settle { AppPreferences.apiAuthToken(app) != null }
        // The stored token must be one the site issued.
        assertTrue(AppPreferences.apiAuthToken(app) in site.tokens)
        assertEquals(sessionId, MirrorSessionManager.carSessionId.value)
        assertEquals(activity.getString(R.string.account_card_title_signed_in), activity.findViewById<TextView>(R.id.accountCardTitle).text.toString())
        assertTrue(activity.toggleButton.isEnabled)
    }

    @Test
    fun `without a membership the claim shows the membership message`() {
        val (sessionId, code) = site.newCarSession()
        open("veltevia://join?s=$sessionId&k=$code")
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(app.getString(R.string.auth_membership_required), message.text.toString())
        assertNull(AppPreferences.apiAuthToken(app))
    }

    @Test
    fun `an auth link signs in and sign-out clears it`() {
        // No settle here: the token is expected to be stored by the time newIntent returns.
        val activity = open("veltevia://auth?token=abc123").get()
        assertEquals("abc123", AppPreferences.apiAuthToken(app))
        activity.findViewById<View>(R.id.accountSignOutButton).performClick()
        assertNull(AppPreferences.apiAuthToken(app))
        assertEquals(app.getString(R.string.account_signed_out_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.accountSignedOutActions).visibility)
    }

    @Test
    fun `a scanned text that is no link is refused`() {
        val activity = launch().get()
        activity.findViewById<View>(R.id.scanQrButton).performClick()
        // The scan button starts the portrait capture activity for a result.
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivityPortrait::class.java.name, scan.component!!.className)
        // Returns a result carrying plain text, as if the scanner had read it.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "hello there"))
        assertEquals("Not a car QR code or VelteVia link", ShadowToast.getTextOfLatestToast())
        // A refused scan leaves no car session and no token behind.
        assertNull(MirrorSessionManager.carSessionId.value)
        assertNull(AppPreferences.apiAuthToken(app))
    }
}
