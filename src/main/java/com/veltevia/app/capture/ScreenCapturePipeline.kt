package com.veltevia.app.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicLong

/**
 * Mirrors the screen, scaled to TARGET_WIDTH, into an ImageReader and emits JPEG frames from a
 * dedicated handler thread.
 */
class ScreenCapturePipeline(
    private val context: Context,
    private val onJpegFrame: (jpeg: ByteArray, frameWidth: Int, frameHeight: Int, displayWidth: Int, displayHeight: Int) -> Unit,
    private val onProjectionStopped: () -> Unit = {},
) {
    companion object {
        private const val TAG = "ScreenCapture"
        private const val TARGET_WIDTH = 480
        private const val JPEG_QUALITY = 36
        /**
         * 1000 / 55 gives roughly 18 frames per second at most.
         */
        private const val MIN_FRAME_INTERVAL_MS = 55L
    }

    private var projection: MediaProjection? = null
    private var imageReader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var thread: HandlerThread? = null
    private val lastFrameAt = AtomicLong(0L)

    private var paddedBitmap: Bitmap? = null
    private var frameBitmap: Bitmap? = null
    private var cropCanvas: Canvas? = null
    private val jpegBuffer = ByteArrayOutputStream(48 * 1024)
    private var callback: MediaProjection.Callback? = null

    fun start(mediaProjection: MediaProjection) {
        // The previous display, reader and thread are torn down, but the new projection is not
        // released.
        stop(releaseProjection = false)
        projection = mediaProjection

        val wm = context.getSystemService(WindowManager::class.java)
        val metrics = DisplayMetrics().also { wm.defaultDisplay.getRealMetrics(it) }
        val screenW = metrics.widthPixels
        val screenH = metrics.heightPixels
        val density = metrics.densityDpi
        val targetW = TARGET_WIDTH
        // Keeps the aspect ratio, e.g. a 1080x2400 screen gives 480x1066.
        val targetH = (screenH * (targetW.toFloat() / screenW)).toInt().coerceAtLeast(1)

        thread = HandlerThread("mirror-capture").also { it.start() }
        val handler = Handler(thread!!.looper)

        callback = object : MediaProjection.Callback() {
            override fun onStop() {
                Log.i(TAG, "MediaProjection stopped by system/user")
                // stop(false) here avoids stopping a projection that has already ended.
                stop(releaseProjection = false)
                onProjectionStopped()
            }
        }
        mediaProjection.registerCallback(callback!!, Handler(Looper.getMainLooper()))

        // Only two buffers, so every image must be closed or the reader stalls.
        imageReader = ImageReader.newInstance(targetW, targetH, PixelFormat.RGBA_8888, 2)
        imageReader?.setOnImageAvailableListener({ reader ->
            val now = SystemClock.elapsedRealtime()
            val prev = lastFrameAt.get()
            // A throttled image is still acquired and closed to free its buffer.
            if (now - prev < MIN_FRAME_INTERVAL_MS) {
                reader.acquireLatestImage()?.close()
                return@setOnImageAvailableListener
            }
            val image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener
            try {
                val plane = image.planes[0]
                val buffer = plane.buffer
                buffer.rewind()
                val pixelStride = plane.pixelStride
                val rowStride = plane.rowStride
                // Rows can be wider than the image. For example, rowStride 1984 with pixelStride 4
                // leaves 64 padding bytes, so paddedW is 496.
                val rowPadding = rowStride - pixelStride * targetW
                val paddedW = targetW + rowPadding / pixelStride

                // Reuse padded bitmap (only reallocated if screen geometry changes).
                var padded = paddedBitmap
                if (padded == null || padded.width != paddedW || padded.height != targetH) {
                    padded?.recycle()
                    padded = Bitmap.createBitmap(
                        paddedW, targetH, Bitmap.Config.ARGB_8888,
                    )
                    paddedBitmap = padded
                }
                // The bitmap must match the padded buffer layout or the copy fails.
                padded.copyPixelsFromBuffer(buffer)

                val bitmap = if (rowPadding == 0) {
                    padded
                } else {
                    var cropped = frameBitmap
                    if (cropped == null || cropped.width != targetW || cropped.height != targetH) {
                        cropped?.recycle()
                        cropped = Bitmap.createBitmap(
                            targetW, targetH, Bitmap.Config.ARGB_8888,
                        )
                        frameBitmap = cropped
                        cropCanvas = Canvas(cropped)
                    }
                    val canvas = cropCanvas!!
                    val src = Rect(0, 0, targetW, targetH)
                    val dst = Rect(0, 0, targetW, targetH)
                    // Copies only the left targetW columns, dropping the row padding.
                    canvas.drawBitmap(padded, src, dst, null)
                    cropped
                }

                jpegBuffer.reset()
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpegBuffer)
                // Set only after a successful encode, so a failed frame does not delay the next
                // attempt.
                lastFrameAt.set(now)
                // toByteArray returns a new array, so reusing jpegBuffer does not affect the
                // delivered frame.
                onJpegFrame(jpegBuffer.toByteArray(), targetW, targetH, screenW, screenH)
            } catch (e: Exception) {
                Log.w(TAG, "frame encode failed", e)
            } finally {
                // Closing always returns the buffer to the reader, even when encoding fails.
                image.close()
            }
        }, handler)

        virtualDisplay = mediaProjection.createVirtualDisplay(
            "ryde-mirror",
            targetW,
            targetH,
            density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader?.surface,
            null,
            handler,
        )
        Log.i(TAG, "Capture started ${targetW}x${targetH} q=$JPEG_QUALITY ~${1000L / MIN_FRAME_INTERVAL_MS}fps")
    }

    fun stop(releaseProjection: Boolean = true) {
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        // Recycled on the capture thread below, after any frame it is still copying or encoding.
        val bitmaps = listOfNotNull(paddedBitmap, frameBitmap)
        paddedBitmap = null
        frameBitmap = null
        cropCanvas = null
        val proj = projection
        val cb = callback
        if (proj != null && cb != null) {
            try {
                proj.unregisterCallback(cb)
            } catch (_: Exception) {
            }
        }
        callback = null
        if (releaseProjection) {
            try {
                proj?.stop()
            } catch (_: Exception) {
            }
        }
        projection = null
        // Messages already queued still run before the capture thread exits.
        thread?.let { Handler(it.looper).post { bitmaps.forEach { b -> b.recycle() } } }
        thread?.quitSafely()
        thread = null
    }
}
