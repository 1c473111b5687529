/*
 * Finds the screen bounds of a countdown-like label in accessibility node trees and works out
 * where an overlay icon should sit beside it. findTimerBounds walks each root depth-first through
 * walk, tests every text and content description with looksLikeCountdown, and keeps the highest
 * matching box in the upper half of the screen. iconTopLeft turns that box into a top-left
 * position, falling back to a sheet rectangle and then to the screen's top-right corner. No state
 * is kept between calls, and walk recycles the children it obtains but never the roots.
 */
package com.veltevia.app.rideshare

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Locates the offer **timer** in an accessibility tree (countdown above the sheet) for overlay placement.
 */
object OfferTimerAnchor {

    /** Offer countdown text: one or two digits, optionally with a trailing "s". */
    private val COUNTDOWN_RE = Regex("""^\d{1,2}s?$""", RegexOption.IGNORE_CASE)

    /**
     * Both the pattern and the range must pass: "12s" gives 12 and is accepted, "45" matches the
     * pattern but exceeds 30, and "0" falls below 1.
     */
    fun looksLikeCountdown(text: String): Boolean {
        val t = text.trim()
        if (!COUNTDOWN_RE.matches(t)) return false
        // The pattern allows at most one trailing s or S, so removing it leaves only digits to
        // parse.
        val n = t.trimEnd('s', 'S').toIntOrNull() ?: return false
        return n in 1..30
    }

    data class ScreenRect(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    ) {
        /**
         * Inverted rectangles and those with zero width or height count as empty.
         */
        fun isEmpty(): Boolean = left >= right || top >= bottom
        /**
         * Integer division rounds down for positive values, so top 100 and bottom 141 give 120.
         */
        fun centerY(): Int = (top + bottom) / 2

        companion object {
            fun from(rect: Rect) =
                ScreenRect(rect.left, rect.top, rect.right, rect.bottom)
        }
    }

    /**
     * Searches only the **upper half** of the screen; the topmost countdown found wins.
     */
    fun findTimerBounds(roots: List<AccessibilityNodeInfo>, screenHeight: Int): ScreenRect? {
        if (roots.isEmpty() || screenHeight <= 0) return null
        // A box qualifies when its top is at or above the midpoint; with height 2400 a top of
        // exactly 1200 still counts.
        val topLimit = screenHeight / 2
        var best: ScreenRect? = null
        var bestTop = Int.MAX_VALUE

        for (root in roots) {
            // The callback can fire twice for one node, once for text and once for content
            // description, and both calls test the same bounds.
            walk(root, 0) { node, text ->
                if (!looksLikeCountdown(text)) return@walk
                val bounds = Rect().also { node.getBoundsInScreen(it) }
                if (bounds.isEmpty) return@walk
                if (bounds.top > topLimit) return@walk
                // The comparison is strict, so on equal tops the first match found, in root order,
                // is kept.
                if (bounds.top < bestTop) {
                    bestTop = bounds.top
                    best = ScreenRect.from(bounds)
                }
            }
        }
        return best
    }

    /**
     * Top-left for the overlay icon. Prefer right of the timer, then left of it; fall back to the
     * sheet's top-right; then screen top-right with a small inset.
     */
    fun iconTopLeft(
        timerBounds: ScreenRect?,
        fallbackSheet: ScreenRect?,
        screenWidth: Int,
        screenHeight: Int,
        iconPx: Int,
        gapPx: Int,
        topPadPx: Int,
    ): Pair<Int, Int> {
        // Clamping width, height and size to at least 1, and every upper bound below to at least
        // its lower bound, keeps each coerceIn range valid, because coerceIn throws when min
        // exceeds max.
        val w = screenWidth.coerceAtLeast(1)
        val h = screenHeight.coerceAtLeast(1)
        val size = iconPx.coerceAtLeast(1)
        if (timerBounds != null && !timerBounds.isEmpty()) {
            // Centres the icon on the timer vertically: a timer from 100 to 140 with size 48 gives
            // 96, then it is clamped between topPadPx and h minus size.
            val y = (timerBounds.centerY() - size / 2)
                .coerceIn(topPadPx, (h - size).coerceAtLeast(topPadPx))
            val rightX = timerBounds.right + gapPx
            // With width 1080, timer right 900, gap 16 and size 48, rightX is 916 and 964 is
            // within 1064, so the icon goes on the right.
            if (rightX + size <= w - gapPx) {
                return rightX to y
            }
            val leftX = timerBounds.left - gapPx - size
            if (leftX >= gapPx) {
                return leftX to y
            }
            // When neither side fits, the right-side x is clamped onto the screen, even if the
            // icon then overlaps the timer.
            return (timerBounds.right + gapPx).coerceIn(0, (w - size).coerceAtLeast(0)) to y
        }
        val sheet = fallbackSheet?.takeIf { !it.isEmpty() }
        if (sheet != null) {
            // Puts the icon inside the sheet's top-right corner, inset by the gap and kept on
            // screen.
            val x = (sheet.right - gapPx - size).coerceIn(gapPx, (w - size).coerceAtLeast(gapPx))
            val y = (sheet.top + gapPx).coerceIn(topPadPx, (h - size).coerceAtLeast(topPadPx))
            return x to y
        }
        // The x value is never less than gapPx, and the y value is topPadPx with no clamping.
        return (w - gapPx - size).coerceAtLeast(gapPx) to topPadPx
    }

    private fun walk(
        node: AccessibilityNodeInfo,
        depth: Int,
        onText: (AccessibilityNodeInfo, String) -> Unit,
    ) {
        // Depths 0 through 40 are visited, so recursion stops at 41 levels.
        if (depth > 40) return
        node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { onText(node, it) }
        node.contentDescription?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { onText(node, it) }
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            // The finally block recycles each child even when the callback or a deeper call
            // throws.
            try {
                walk(child, depth + 1, onText)
            } finally {
                child.recycle()
            }
        }
    }
}
