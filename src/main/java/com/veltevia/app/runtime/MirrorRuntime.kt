/*
 * Keeps at most one MirrorHttpServer per process, created and started on first demand and stopped
 * on request.
 */
package com.veltevia.app.runtime

import android.content.Context
import android.util.Log

import com.veltevia.app.server.MirrorHttpServer
import com.veltevia.app.session.MirrorSessionManager

/**
 * Process-level holder for the local HTTP server.
 */
object MirrorRuntime {
    private const val TAG = "MirrorRuntime"

    @Volatile
    var server: MirrorHttpServer? = null
        private set

    /**
     * Synchronized so that concurrent callers cannot both see null and start two servers. Later
     * calls return the same instance until stopServer runs.
     */
    @Synchronized
    fun ensureServer(context: Context): MirrorHttpServer {
        val existing = server
        if (existing != null) return existing

        Log.i(TAG, "Starting HTTP server")
        val created = MirrorHttpServer(context.applicationContext)
        created.start()
        server = created
        return created
    }

    /**
     * With no server running it only clears the field, plus the session reset when clearPin is
     * set.
     */
    @Synchronized
    fun stopServer(clearPin: Boolean = false) {
        server?.stop()
        server = null
        if (clearPin) MirrorSessionManager.resetAll()
    }
}
