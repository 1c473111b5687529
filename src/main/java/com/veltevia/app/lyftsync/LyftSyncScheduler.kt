/*
 * Decides when to fetch the day's Lyft feed and pass it to LyftSyncApi: on mirroring start, every
 * 12 minutes on a main-looper timer, and on mirroring stop. syncNow gates each run on the enabled
 * setting, a linked token, a 90-second gap since the last successful sync unless forced, and an
 * atomic flag that allows one run at a time. Early refusals call onDone on the caller's thread,
 * but every outcome after the fetch is posted to the main thread. appContext keeps the application
 * context, so the timer can run without a caller.
 */
package com.veltevia.app.lyftsync

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.veltevia.app.util.AppPreferences
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Background sync of Lyft earnings.
 * Runs on mirroring start (throttled), every 12 minutes while mirroring, and on shift end.
 */
object LyftSyncScheduler {
  private const val TAG = "LyftSyncScheduler"
  private const val MIN_GAP_MS = 90_000L
  private const val PERIOD_MS = 12 * 60_000L

  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  private val running = AtomicBoolean(false)
  /**
   * Keeps at most one periodRunnable queued. schedulePeriodic sets it, and the runnable or
   * onMirroringStopped clears it.
   */
  private var periodPosted = false
  @Volatile
  private var appContext: Context? = null

  private val periodRunnable = object : Runnable {
    override fun run() {
      // Cleared first so the schedulePeriodic call below can queue the next run. If sync is
      // disabled, the chain ends here until schedulePeriodic is called again.
      periodPosted = false
      val ctx = appContext ?: return
      if (!AppPreferences.lyftEarningsSyncEnabled(ctx)) return
      syncNow(ctx, reason = "periodic")
      schedulePeriodic(ctx)
    }
  }

  fun onMirroringStarted(context: Context) {
    appContext = context.applicationContext
    if (!AppPreferences.lyftEarningsSyncEnabled(context)) return
    syncNow(context, reason = "mirroring_start")
    schedulePeriodic(context)
  }

  fun onMirroringStopped(context: Context) {
    // Cancels the timer before the final sync. That sync still obeys the 90-second gap, because
    // force is false.
    main.removeCallbacks(periodRunnable)
    periodPosted = false
    syncNow(context, reason = "shift_end")
  }

  fun schedulePeriodic(context: Context) {
    appContext = context.applicationContext
    if (!AppPreferences.lyftEarningsSyncEnabled(context)) return
    if (periodPosted) return
    periodPosted = true
    main.postDelayed(periodRunnable, PERIOD_MS)
  }

  fun syncNow(
    context: Context,
    reason: String,
    force: Boolean = false,
    onDone: ((LyftSyncApi.SyncResult) -> Unit)? = null
  ) {
    val app = context.applicationContext
    appContext = app
    if (!AppPreferences.lyftEarningsSyncEnabled(app)) {
      onDone?.invoke(LyftSyncApi.SyncResult(ok = false, error = "disabled"))
      return
    }
    val token = AppPreferences.apiAuthToken(app)
    if (token.isNullOrBlank()) {
      onDone?.invoke(LyftSyncApi.SyncResult(ok = false, error = "not_linked"))
      return
    }
    val now = System.currentTimeMillis()
    val last = AppPreferences.lyftEarningsLastSyncAt(app)
    // last = 1_000_000 and now = 1_060_000 gives a gap of 60 000 < 90 000, so this call is skipped
    // and reported with ok = true. A last value of 0 means no sync has succeeded yet.
    if (!force && last > 0L && now - last < MIN_GAP_MS) {
      Log.i(TAG, "skip sync ($reason) — too soon")
      onDone?.invoke(LyftSyncApi.SyncResult(ok = true, error = "throttled"))
      return
    }
    // Claims the flag, and every branch below resets it before reporting.
    if (!running.compareAndSet(false, true)) {
      onDone?.invoke(LyftSyncApi.SyncResult(ok = false, error = "busy"))
      return
    }

    executor.execute {
      Log.i(TAG, "sync start ($reason)")
      when (val feed = LyftFeedClient.fetchTodayFeed(app)) {
        is LyftFeedClient.FeedOutcome.NeedsLogin -> {
          Log.w(TAG, "needs Lyft login (${feed.httpCode})")
          running.set(false)
          main.post {
            onDone?.invoke(
              LyftSyncApi.SyncResult(
                ok = false,
                httpCode = feed.httpCode,
                error = "needs_login"
              )
            )
          }
        }
        is LyftFeedClient.FeedOutcome.Error -> {
          running.set(false)
          main.post {
            onDone?.invoke(
              LyftSyncApi.SyncResult(ok = false, httpCode = feed.httpCode, error = feed.message)
            )
          }
        }
        is LyftFeedClient.FeedOutcome.Ok -> {
          LyftSyncApi.postFeed(app, feed.timeframes) { result ->
            if (result.ok) {
              // Only a successful post moves the throttle timestamp, so a failed sync can be
              // retried at once.
              AppPreferences.setLyftEarningsLastSyncAt(app, System.currentTimeMillis())
            }
            Log.i(
              TAG,
              "sync done ok=${result.ok} matched=${result.matched} updated=${result.updated}"
            )
            // Runs on OkHttp's thread. The executor was freed as soon as the request was enqueued,
            // but the flag stays set until the reply arrives.
            running.set(false)
            main.post { onDone?.invoke(result) }
          }
        }
      }
    }
  }
}
