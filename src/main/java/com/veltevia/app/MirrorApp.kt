/*
 * Registers two notification channels when the process starts: a low-importance one and a
 * high-importance alert one with a description. It also holds the channel ids and an HTTP port as
 * shared constants.
 */
package com.veltevia.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * Process-wide init: notification channels.
 */
class MirrorApp : Application() {
    /**
     * Running in Application.onCreate means both channels exist before any activity or service of
     * the app posts a notification under these ids.
     */
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        // "mirror" — low importance
        nm.createNotificationChannel(
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // "mirror_alert" — high importance
        nm.createNotificationChannel(
            NotificationChannel(
                ALERT_CHANNEL_ID,
                getString(R.string.notification_alert_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = getString(R.string.notification_alert_channel_detail)
            },
        )
    }

    companion object {
        /**
         * Notifications must use these exact ids, since they are the only channels registered
         * here.
         */
        const val NOTIFICATION_CHANNEL_ID = "mirror"
        const val ALERT_CHANNEL_ID = "mirror_alert"

        const val HTTP_PORT = 8080
    }
}
