/*
 * Tears down every mirroring subsystem in one call, in a fixed order. It stops both ride sync
 * schedulers, ends the current offer shift, stops the relay, and stops the HTTP server. It then
 * asks both services to stop through their stop-action intents.
 */
package com.veltevia.app.runtime

import android.content.Context
import android.content.Intent

import com.veltevia.app.lyftsync.LyftSyncScheduler
import com.veltevia.app.rideshare.OfferHistoryApi
import com.veltevia.app.service.MirrorForegroundService
import com.veltevia.app.service.MirrorNetworkService
import com.veltevia.app.tunnel.DropletRelay
import com.veltevia.app.ubersync.UberSyncScheduler

/**
 * Stops mirroring, sync, relay, the HTTP server and both services.
 */
object MirrorCommands {
    fun stopEverything(context: Context) {
        val app = context.applicationContext
        UberSyncScheduler.onMirroringStopped(app)
        LyftSyncScheduler.onMirroringStopped(app)
        OfferHistoryApi.endCurrentShift(app)
        DropletRelay.stop()
        // clearPin = true also resets every session through MirrorSessionManager.resetAll.
        MirrorRuntime.stopServer(clearPin = true)
        // Each startService is wrapped in runCatching, so an exception from one is swallowed and
        // does not skip the other stop or reach the caller.
        runCatching {
            app.startService(Intent(app, MirrorForegroundService::class.java).apply {
                action = MirrorForegroundService.ACTION_STOP
            })
        }
        runCatching {
            app.startService(Intent(app, MirrorNetworkService::class.java).apply {
                action = MirrorNetworkService.ACTION_NET_STOP
            })
        }
    }
}
