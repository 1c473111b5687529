package com.veltevia.app.capture

import android.os.SystemClock

/**
 * Latest encoded mirror frame on the phone.
 */
object LastMirrorFrame {
    /**
     * hashCode covers the JPEG contents rather than the array reference, so two snapshots with
     * equal bytes and geometry hash alike.
     */
    data class Snapshot(
        val jpeg: ByteArray,
        val frameWidth: Int,
        val frameHeight: Int,
        val displayWidth: Int,
        val displayHeight: Int,
        val capturedAtElapsedMs: Long,
    ) {
        /**
         * Factor from frame pixels to display pixels, e.g. 1080 / 480 = 2.25. It falls back to 1
         * while geometry is unknown.
         */
        fun scaleX(): Float = if (frameWidth > 0) displayWidth.toFloat() / frameWidth else 1f
        fun scaleY(): Float = if (frameHeight > 0) displayHeight.toFloat() / frameHeight else 1f

        fun ageMs(nowElapsedMs: Long = SystemClock.elapsedRealtime()): Long =
            (nowElapsedMs - capturedAtElapsedMs).coerceAtLeast(0)

        /**
         * A JPEG-only update with no earlier geometry yields zero sizes, so it is not usable.
         */
        val isUsable: Boolean
            get() = jpeg.isNotEmpty() && frameWidth > 0 && frameHeight > 0

        override fun hashCode(): Int {
            var result = jpeg.contentHashCode()
            result = 31 * result + frameWidth
            result = 31 * result + frameHeight
            result = 31 * result + displayWidth
            result = 31 * result + displayHeight
            result = 31 * result + capturedAtElapsedMs.hashCode()
            return result
        }
    }

    /**
     * Snapshots are replaced whole, never mutated, so a single volatile read gives a consistent
     * set of fields.
     */
    @Volatile
    private var latest: Snapshot? = null

    fun update(
        jpeg: ByteArray,
        frameWidth: Int,
        frameHeight: Int,
        displayWidth: Int,
        displayHeight: Int,
    ) {
        // Invalid input is dropped and the previous frame stays in place.
        if (jpeg.isEmpty() || frameWidth <= 0 || frameHeight <= 0) return
        latest = Snapshot(
            jpeg = jpeg.copyOf(),
            frameWidth = frameWidth,
            frameHeight = frameHeight,
            displayWidth = displayWidth.coerceAtLeast(1),
            displayHeight = displayHeight.coerceAtLeast(1),
            capturedAtElapsedMs = SystemClock.elapsedRealtime(),
        )
    }

    /** Keeps previous geometry when only JPEG bytes are available. */
    fun update(jpeg: ByteArray) {
        if (jpeg.isEmpty()) return
        val prev = latest
        latest = Snapshot(
            jpeg = jpeg.copyOf(),
            frameWidth = prev?.frameWidth ?: 0,
            frameHeight = prev?.frameHeight ?: 0,
            displayWidth = prev?.displayWidth ?: 0,
            displayHeight = prev?.displayHeight ?: 0,
            capturedAtElapsedMs = SystemClock.elapsedRealtime(),
        )
    }

    /**
     * The bytes are copied so callers cannot alter the stored frame.
     */
    fun snapshotMeta(): Snapshot? = latest?.let { it.copy(jpeg = it.jpeg.copyOf()) }

    fun snapshot(): ByteArray? = latest?.jpeg?.copyOf()

    /**
     * Wait briefly for a recent, usable frame.
     */
    fun awaitUsable(
        timeoutMs: Long = 500,
        maxAgeMs: Long = 350,
        pollMs: Long = 40,
    ): Snapshot? {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (true) {
            val now = SystemClock.elapsedRealtime()
            val snap = snapshotMeta()
            // A fresh frame wins even when it arrives exactly at the deadline.
            if (snap != null && snap.isUsable && snap.ageMs(now) <= maxAgeMs) return snap
            // On timeout, a stale but usable frame is returned rather than null.
            if (now >= deadline) return snap?.takeIf { it.isUsable }
            try {
                Thread.sleep(pollMs)
            } catch (_: InterruptedException) {
                return snap?.takeIf { it.isUsable }
            }
        }
    }

    fun clear() {
        latest = null
    }
}
