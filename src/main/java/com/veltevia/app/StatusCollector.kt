/*
 * Renders each emitted UiSnap onto MainActivity's status, PIN, car session, client and toggle
 * views. It also keeps the activity's capture flags and MirrorSessionManager's capture-starting
 * mark in step with the snapshot. Sign-in state is read from the stored API token on every
 * emission. Text and colour are chosen by ordered when branches, so the first matching case wins.
 */
package com.veltevia.app

import com.veltevia.app.service.MirrorNetworkService
import com.veltevia.app.session.MirrorSessionManager
import com.veltevia.app.util.AppPreferences
import kotlinx.coroutines.flow.FlowCollector

internal class StatusCollector(
    private val activity: MainActivity,
) : FlowCollector<MainActivity.UiSnap> {
    override suspend fun emit(snap: MainActivity.UiSnap) {
        activity.applyKeepScreenOn(snap.running)
        val online = snap.relayOnline
        val signedIn = !AppPreferences.apiAuthToken(activity).isNullOrBlank()
        // Order decides overlaps: running=true, captureActive=false, viewerConnected=true shows
        // the capture-stopped message, because that branch comes before the viewer check.
        activity.statusText.text = when {
            !snap.running && snap.carSessionId == null && !signedIn ->
                activity.getString(R.string.mirror_status_signed_out)

            !snap.running && snap.carSessionId == null ->
                activity.getString(R.string.mirror_status_ready_no_car)

            !snap.running ->
                "Session joined — start mirroring, then enter the PIN in the car."

            snap.running && !snap.captureActive ->
                "Screen capture stopped. Resuming… or tap Resume / use the notification."

            snap.viewerConnected ->
                "Live on www.screenshare.example"

            // Every non-running case has already matched above, so here only the missing car
            // session is actually tested.
            snap.carSessionId == null && snap.running ->
                activity.getString(R.string.mirror_status_capture_only)

            online -> "Relay online — enter PIN in the car"

            snap.relayStatus.contains("reconnect", ignoreCase = true) ||
                snap.relayStatus.contains("closed", ignoreCase = true) ||
                snap.relayStatus.contains("Connecting", ignoreCase = true) ->
                snap.relayStatus
            else -> snap.relayStatus
        }
        activity.statusText.setTextColor(
            when {
                snap.viewerConnected -> activity.getColor(R.color.tm_accent)
                snap.running && !snap.captureActive -> activity.getColor(R.color.tm_warn)
                // When the relay is offline, the colour is muted only if the app is stopped with
                // no car session. It is warn if the app is stopped with a car or running with a
                // car. Running offline without a car falls through to accent.
                !online && (!snap.running || snap.carSessionId != null) -> when {
                    !snap.running && snap.carSessionId == null -> activity.getColor(R.color.tm_muted)
                    else -> activity.getColor(R.color.tm_warn)
                }
                else -> activity.getColor(R.color.tm_accent)
            },
        )
        // Shows dashes until a PIN exists.
        activity.pinText.text = snap.pin ?: "------"
        activity.carSessionText.text = snap.carSessionId
            ?: if (signedIn) "No car display — optional Scan car QR"
            else "Not joined — sign in or scan car QR"
        activity.clientsText.text = when {
            snap.viewerConnected -> "Car connected"
            online -> "Waiting for car"
            snap.carSessionId != null -> "Relay offline"
            snap.running -> "Phone-only capture"
            signedIn -> "Ready without car display"
            else -> "Sign in or scan car QR"
        }
        // The toggle stays usable while running so the user can stop. Otherwise it needs a car
        // session or a sign-in to start, and is dimmed to 45% opacity when disabled.
        val hasPhoneSession = snap.carSessionId != null || signedIn
        activity.toggleButton.isEnabled = snap.running || hasPhoneSession
        activity.toggleButton.alpha = if (activity.toggleButton.isEnabled) 1f else 0.45f
        activity.toggleButton.text = when {
            !snap.running && !hasPhoneSession ->
                activity.getString(R.string.mirror_start_sign_in)
            !snap.running && snap.carSessionId == null ->
                activity.getString(R.string.mirror_start_ready)
            !snap.running ->
                "Start mirroring"
            !snap.captureActive -> "Resume capture"
            else -> "Stop mirroring"
        }

        // Once capture is confirmed active, any pending prompt or earlier denial is cleared and
        // the starting mark is dropped.
        if (snap.captureActive) {
            activity.capturePromptInFlight = false
            activity.userDeniedCapture = false
            MirrorSessionManager.markCaptureStarting(false)
        }
        // wasCaptureActive still holds the previous emission's value here. This block therefore
        // fires only when capture goes from active to inactive while running, and it refreshes the
        // service notification.
        if (activity.wasCaptureActive && !snap.captureActive && snap.running) {
            // Capture ended while the session is still running.
            activity.capturePromptInFlight = false
            MirrorSessionManager.markCaptureStarting(false)
            MirrorNetworkService.refreshNotification(activity)
        }
        // Must be stored after the check above, or the comparison would see the current value
        // instead of the previous one.
        activity.wasCaptureActive = snap.captureActive
        // When stopped, every capture flag resets, so the next start has no stale denial or prompt
        // state and no false transition.
        if (!snap.running) {
            activity.userDeniedCapture = false
            activity.wasCaptureActive = false
            activity.capturePromptInFlight = false
            MirrorSessionManager.markCaptureStarting(false)
        }
    }
}
