/*
 * Resumes screen capture after the device is unlocked. On the user-present broadcast it reads
 * three flags from the session manager, and only when the session is running with capture neither
 * active nor starting does it bring the main activity forward with the resume action. If that
 * launch throws, it refreshes the network service's notification instead.
 */
package com.veltevia.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.veltevia.app.MainActivity
import com.veltevia.app.session.MirrorSessionManager

/**
 * On USER_PRESENT, if the session is running but capture is neither active nor starting,
 * opens the activity to resume capture; if that fails, refreshes the notification instead.
 */
class UnlockResumeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other broadcast, or a null intent, is ignored.
        if (intent?.action != Intent.ACTION_USER_PRESENT) return

        val running = MirrorSessionManager.running.value
        val active = MirrorSessionManager.captureActive.value
        val starting = MirrorSessionManager.captureStarting.value
        Log.i(TAG, "USER_PRESENT running=$running capture=$active starting=$starting")

        // These checks ensure an unlock while capture is already running or mid-start launches
        // nothing.
        if (!running) return
        if (active) return
        if (starting) return

        Log.i(TAG, "Unlock detected — opening app to resume capture")

        val launch = Intent(context, MainActivity::class.java).apply {
            action = MainActivity.ACTION_RESUME_FROM_NOTIF
            // NEW_TASK is required when starting an activity from a receiver's context, and
            // SINGLE_TOP with CLEAR_TOP reuses an existing instance.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
        }

        // Any exception from the launch is caught here rather than escaping the receiver.
        val failed = runCatching { context.startActivity(launch) }.exceptionOrNull()
        if (failed != null) {
            Log.w(TAG, "startActivity on unlock failed — relying on notification", failed)
            MirrorNetworkService.refreshNotification(context)
        }
    }

    companion object {
        private const val TAG = "UnlockResume"
    }
}
