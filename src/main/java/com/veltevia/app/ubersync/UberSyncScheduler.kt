/*
 * Decides when the activity feed is fetched and pushed to the backend. Triggers are mirroring
 * start, mirroring stop and a self-reposting main-thread timer. `syncNow` gates each attempt on
 * the enabled preference, a stored token, a 90-second gap since the last successful sync (unless
 * forced) and a single in-flight flag. It then fetches on a single background thread and hands the
 * result to `UberSyncApi.postFeed`. Gate rejections call `onDone` at once on the caller's thread,
 * while fetch and post outcomes are posted to the main thread. `appContext`, `running` and
 * `periodPosted` are shared across these entry points.
 */
package com.veltevia.app.ubersync

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.veltevia.app.util.AppPreferences
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

/**
 * Syncs the Uber activity feed when mirroring starts and stops,
 * plus a periodic sync while mirroring.
 */
object UberSyncScheduler {
    private const val TAG = "UberSyncScheduler"
    /**
     * 12 × 60 × 1000 = 720,000 ms between periodic runs.
     */
    private const val PERIOD_MS = 12 * 60 * 1000L
    private const val MIN_GAP_MS = 90_000L

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var appContext: Context? = null
    /**
     * Set when a sync is admitted and cleared on every fetch or post outcome, so a later call can
     * start.
     */
    private val running = AtomicBoolean(false)
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Clearing `periodPosted` first lets `schedulePeriodic` repost. If the preference is off or no
     * context is held, the chain stops here.
     */
    private val periodRunnable = object : Runnable {
        override fun run() {
            periodPosted = false
            val ctx = appContext ?: return
            if (!AppPreferences.uberEarningsSyncEnabled(ctx)) return
            syncNow(ctx, reason = "periodic")
            schedulePeriodic(ctx)
        }
    }

    fun onMirroringStarted(context: Context) {
        appContext = context.applicationContext
        if (!AppPreferences.uberEarningsSyncEnabled(context)) return
        syncNow(context, reason = "mirroring_start")
        schedulePeriodic(context)
    }

    fun onMirroringStopped(context: Context) {
        // Dropping the pending run and resetting the flag allows a later start to schedule again.
        // The shift-end sync still passes the 90-second throttle, so it can be skipped.
        main.removeCallbacks(periodRunnable)
        periodPosted = false
        syncNow(context, reason = "shift_end")
    }

    private var periodPosted = false

    fun schedulePeriodic(context: Context) {
        appContext = context.applicationContext
        if (!AppPreferences.uberEarningsSyncEnabled(context)) return
        // Prevents stacking several delayed runs when this is called repeatedly.
        if (periodPosted) return
        periodPosted = true
        main.postDelayed(periodRunnable, PERIOD_MS)
    }

    fun syncNow(
        context: Context,
        reason: String,
        force: Boolean = false,
        onDone: ((UberSyncApi.SyncResult) -> Unit)? = null,
    ) {
        val app = context.applicationContext
        appContext = app
        if (!AppPreferences.uberEarningsSyncEnabled(app)) {
            onDone?.invoke(UberSyncApi.SyncResult(false, error = "disabled"))
            return
        }
        if (AppPreferences.apiAuthToken(app).isNullOrBlank()) {
            onDone?.invoke(UberSyncApi.SyncResult(false, error = "not_linked"))
            return
        }
        val now = System.currentTimeMillis()
        val last = AppPreferences.uberEarningsLastSyncAt(app)
        // For example, with the last success at t and now t+60,000, 60,000 < 90,000 gives a
        // "throttled" result that reports ok=true. A stored 0 means never synced.
        if (!force && last > 0L && now - last < MIN_GAP_MS) {
            Log.i(TAG, "skip sync ($reason) — too soon")
            onDone?.invoke(UberSyncApi.SyncResult(true, error = "throttled"))
            return
        }
        // A call arriving while another sync is in flight gets "busy" rather than queueing.
        if (!running.compareAndSet(false, true)) {
            onDone?.invoke(UberSyncApi.SyncResult(false, error = "busy"))
            return
        }

        executor.execute {
            Log.i(TAG, "sync start ($reason)")
            val outcome = UberFeedClient.fetchActivityFeed()
            when (outcome) {
                is UberFeedClient.FeedOutcome.NeedsLogin -> {
                    Log.w(TAG, "needs Uber login (${outcome.httpCode})")
                    running.set(false)
                    main.post {
                        onDone?.invoke(
                            UberSyncApi.SyncResult(
                                false,
                                httpCode = outcome.httpCode,
                                error = "needs_login",
                            ),
                        )
                    }
                }
                is UberFeedClient.FeedOutcome.Error -> {
                    running.set(false)
                    main.post {
                        onDone?.invoke(
                            UberSyncApi.SyncResult(
                                false,
                                httpCode = outcome.httpCode,
                                error = outcome.message,
                            ),
                        )
                    }
                }
                is UberFeedClient.FeedOutcome.Ok -> {
                    // `mergePages` returns its input unchanged.
                    val merged = mergePages(outcome.activities)
                    UberSyncApi.postFeed(app, merged) { result ->
                        if (result.ok) {
                            // Only successful posts move the timestamp, so failures do not
                            // throttle an immediate retry.
                            AppPreferences.setUberEarningsLastSyncAt(app, System.currentTimeMillis())
                        }
                        Log.i(
                            TAG,
                            "sync done ok=${result.ok} matched=${result.matched} updated=${result.updated}",
                        )
                        // This callback runs on OkHttp's thread, so the flag is cleared there and
                        // `onDone` is handed to the main thread.
                        running.set(false)
                        main.post { onDone?.invoke(result) }
                    }
                }
            }
        }
    }

    private fun mergePages(first: JSONArray): JSONArray = first
}
