package com.veltevia.app.rideshare

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.veltevia.app.capture.LastMirrorFrame
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Finds the dismiss control (X) on the accepted-ride bottom sheet in a mirrored frame.
 * Tries a bright host with dark ink first, then a dark host with light ink.
 */
internal object UberDismissVision {
    const val MIN_SCORE = 3.2f

    /**
     * @param sheetTopHintScreenY optional top of the bottom sheet (screen px).
     */
    fun findDismissX(
        snap: LastMirrorFrame.Snapshot,
        sheetTopHintScreenY: Float? = null,
    ): Hit? {
        if (snap.jpeg.isEmpty()) return null
        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bmp = BitmapFactory.decodeByteArray(snap.jpeg, 0, snap.jpeg.size, opts) ?: return null
        return try {
            val pixels = bitmapToArgb(bmp)
            val w = bmp.width
            val h = bmp.height
            // A non-positive display size falls back to the image size, which makes screen
            // coordinates equal image coordinates.
            val dispW = snap.displayWidth.takeIf { it > 0 } ?: bmp.width
            val dispH = snap.displayHeight.takeIf { it > 0 } ?: bmp.height
            findDismissX(pixels, w, h, dispW, dispH, sheetTopHintScreenY)
        } finally {
            // Recycled in finally so the bitmap is released even if scanning throws.
            bmp.recycle()
        }
    }

    fun findDismissX(
        pixels: IntArray,
        width: Int,
        height: Int,
        displayWidth: Int,
        displayHeight: Int,
        sheetTopHintScreenY: Float? = null,
    ): Hit? {
        // Larger pixel arrays are accepted, and anything past width × height is ignored.
        if (width <= 0 || height <= 0 || pixels.size < width * height) return null
        val gray = FloatArray(width * height) { i ->
            val c = pixels[i]
            // Alpha is ignored, and gray is the plain mean of R, G and B.
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            (r + g + b) / 3f
        }

        val sheetTopImg = sheetTopHintScreenY?.let { hintPx ->
            if (displayHeight <= 0) return@let null
            // Converts the screen-pixel hint to an image row. For example, hint 1800 on a 2400-px
            // display with a 1200-row image gives row 900.
            val hintImgY = ((hintPx * height) / displayHeight).toInt().coerceIn(0, height - 1)
            resolveSheetTop(gray, width, height, hintImgY)
        } ?: findSheetTop(gray, width, height)

        val hit = findDismissXInGray(gray, width, height, sheetTopImg) ?: return null
        val (cx, cy, score, note) = hit
        // The threshold applies to the position-adjusted score, not the raw patch score.
        if (score < MIN_SCORE) return null

        // For example, a 540-px-wide image on a 1080-px display gives sx = 2, so image x 500 maps
        // to screen x 1000.
        val sx = displayWidth.toFloat() / width
        val sy = displayHeight.toFloat() / height
        return Hit(
            imageX = cx.toFloat(),
            imageY = cy.toFloat(),
            screenX = cx * sx,
            screenY = cy * sy,
            score = score,
            note = note,
            frameWidth = width,
            frameHeight = height,
        )
    }

    internal fun resolveSheetTop(gray: FloatArray, width: Int, height: Int, hintImageY: Int?): Int? {
        if (hintImageY != null) {
            val detected = findSheetTop(gray, width, height)
            return when {
                // Trust the detected edge only when it lies from 3% of the height above the hint
                // to 2% below it, otherwise keep the hint. For example, height 1000 and hint 600
                // accept 570..620.
                detected != null && detected in (hintImageY - (height * 0.03f).toInt())..(hintImageY + (height * 0.02f).toInt()) ->
                    detected
                else -> hintImageY
            }
        }
        return findSheetTop(gray, width, height)
    }

    internal fun findSheetTop(gray: FloatArray, width: Int, height: Int): Int? {
        val y0 = (height * 0.40f).toInt()
        val y1 = (height * 0.75f).toInt()
        val x0 = (width * 0.12f).toInt()
        val x1 = (width * 0.88f).toInt()
        for (y in y0 until y1) {
            // Skips rows where the 12-row band above or the 24-row band below would leave the
            // image.
            if (y < 12 || y + 24 >= height) continue
            val above = rowMean(gray, width, y - 12, y, x0, x1)
            val below = rowMean(gray, width, y, y + 24, x0, x1)
            val belowStd = rowStd(gray, width, y, y + 24, x0, x1)
            val whiteBelow = rowFrac(gray, width, y + 4, x0, x1) { it > 230f }
            val jump = below - above
            val edgeByJump = jump - 0.15f * belowStd
            // A light sheet edge needs a bright band below, at least 55% near-white pixels four
            // rows down, and a brightness jump of at least 12 after subtracting 0.15 × the lower
            // band's spread.
            if (below >= 220f && whiteBelow >= 0.55f && edgeByJump >= 12f) return y
        }
        // Fallback for a dark sheet: the first row that starts eight consecutive rows, each at
        // least 55% darker than 75.
        for (y in y0 until y1) {
            val darkFrac = rowFrac(gray, width, y, x0, x1) { it < 75f }
            if (darkFrac < 0.55f) continue
            var ok = true
            for (dy in 1 until 8) {
                if (y + dy >= height || rowFrac(gray, width, y + dy, x0, x1) { it < 75f } < 0.55f) {
                    ok = false
                    break
                }
            }
            if (ok) return y
        }
        return null
    }

    internal data class Quad(val cx: Int, val cy: Int, val score: Float, val note: String)

    /**
     * Scans the right edge of the sheet band just below [sheetTop] for the X control.
     */
    internal fun findDismissXInGray(
        gray: FloatArray,
        width: Int,
        height: Int,
        sheetTop: Int?,
    ): Quad? {
        val y0: Int
        val y1: Int
        if (sheetTop == null) {
            y0 = (height * 0.50f).toInt()
            y1 = (height * 0.70f).toInt()
        } else {
            y0 = sheetTop.coerceAtLeast(0)
            y1 = (sheetTop + (height * 0.16f).toInt()).coerceAtMost(height)
        }
        val x0 = (width * 0.82f).toInt()
        val x1 = width - 2
        if (y1 <= y0 || x1 <= x0) return null

        var best = -1f
        var bestCx = -1
        var bestCy = -1
        var bestNote = "none"

        for (win in listOf(20, 24, 28, 32)) {
            if (y1 - y0 < win || x1 - x0 < win) continue
            for (yy in 0..(y1 - y0 - win) step 2) {
                for (xx in 0..(x1 - x0 - win) step 2) {
                    val scored = scorePatch(gray, width, x0 + xx, y0 + yy, win) ?: continue
                    val (s, note) = scored
                    val rx = xx.toFloat() / max(1, x1 - x0 - win)
                    val ry = yy.toFloat() / max(1, y1 - y0 - win)
                    // Adds up to 0.20 for the rightmost position and 0.15 for the lowest. Only a
                    // strictly higher score replaces the best, so ties keep the earlier window.
                    val adj = s + 0.20f * rx + 0.15f * ry
                    if (adj > best) {
                        best = adj
                        bestCx = x0 + xx + win / 2
                        bestCy = y0 + yy + win / 2
                        bestNote = note
                    }
                }
            }
        }

        if (bestCx < 0) return null
        val noteOut = if (sheetTop != null) "$bestNote|sheet=$sheetTop" else bestNote
        return Quad(bestCx, bestCy, best, noteOut)
    }

    /** Returns (score, note prefix) or null if patch fails both templates. */
    private fun scorePatch(gray: FloatArray, width: Int, left: Int, top: Int, win: Int): Pair<Float, String>? {
        var sum = 0f
        var sumSq = 0f
        var brightCount = 0
        var darkBgCount = 0
        val n = win * win
        // Samples along both diagonals of the patch.
        val diag = FloatArray(win * 2)
        var di = 0
        for (j in 0 until win) {
            for (i in 0 until win) {
                val v = gray[(top + j) * width + (left + i)]
                sum += v
                sumSq += v * v
                if (v > 230f) brightCount++
                if (v < 100f) darkBgCount++
            }
            // The two diagonals of an even-sized window never share a pixel, so diag holds exactly
            // 2 × win distinct samples.
            diag[di++] = gray[(top + j) * width + (left + j)]
            diag[di++] = gray[(top + j) * width + (left + win - 1 - j)]
        }
        val mean = sum / n
        val variance = (sumSq / n) - (mean * mean)
        val std = sqrt(variance.coerceAtLeast(0f))
        val brightFrac = brightCount.toFloat() / n

        // Light host with dark X.
        val darkInkCount = diag.count { it < 100f }
        val darkFrac = darkInkCount.toFloat() / diag.size
        // Light template: at least 40% of the patch above 230 and 15% of the diagonal samples
        // below 100. For example, 0.5 bright, 0.25 dark and std 40 score 1 + 0.75 + 1 = 2.75
        // before the position bonus.
        if (brightFrac >= 0.40f && darkFrac >= 0.15f) {
            val score = (2f * brightFrac) + (3f * darkFrac) + (std / 40f)
            return score to "light_win=$win"
        }

        // Dark host with light X.
        val lightInkCount = diag.count { it > 145f }
        val lightFrac = lightInkCount.toFloat() / diag.size
        val darkBgFrac = darkBgCount.toFloat() / n
        // Tried only when the light template fails, so a patch matching both is scored as light.
        if (darkBgFrac >= 0.30f && lightFrac >= 0.18f) {
            val score = (1.5f * darkBgFrac) + (3.5f * lightFrac) + (std / 45f)
            return score to "dark_win=$win"
        }

        return null
    }

    private fun rowMean(gray: FloatArray, width: Int, yStart: Int, yEnd: Int, x0: Int, x1: Int): Float {
        var sum = 0f
        var n = 0
        for (y in yStart until yEnd) {
            for (x in x0 until x1) {
                sum += gray[y * width + x]
                n++
            }
        }
        return if (n == 0) 0f else sum / n
    }

    private fun rowStd(gray: FloatArray, width: Int, yStart: Int, yEnd: Int, x0: Int, x1: Int): Float {
        var sum = 0f
        var sumSq = 0f
        var n = 0
        for (y in yStart until yEnd) {
            for (x in x0 until x1) {
                val v = gray[y * width + x]
                sum += v
                sumSq += v * v
                n++
            }
        }
        if (n == 0) return 0f
        val mean = sum / n
        // Rounding can leave a uniform band's variance just below 0, whose root would be NaN.
        return sqrt(((sumSq / n) - (mean * mean)).coerceAtLeast(0f))
    }

    private fun rowFrac(
        gray: FloatArray,
        width: Int,
        y: Int,
        x0: Int,
        x1: Int,
        pred: (Float) -> Boolean,
    ): Float {
        var hit = 0
        // The span is kept at least 1, so an empty column range yields 0 instead of dividing by
        // zero.
        val span = (x1 - x0).coerceAtLeast(1)
        for (x in x0 until x1) {
            if (pred(gray[y * width + x])) hit++
        }
        return hit.toFloat() / span
    }

    private fun bitmapToArgb(bitmap: Bitmap): IntArray {
        val w = bitmap.width
        val h = bitmap.height
        val out = IntArray(w * h)
        bitmap.getPixels(out, 0, w, 0, 0, w, h)
        return out
    }

    data class Hit(
        val imageX: Float,
        val imageY: Float,
        val screenX: Float,
        val screenY: Float,
        val score: Float,
        val note: String,
        val frameWidth: Int,
        val frameHeight: Int,
    )
}
