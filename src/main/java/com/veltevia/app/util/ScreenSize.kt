/*
 * Returns the window's pixel size: on Android R and later from the current window metrics bounds,
 * on earlier releases from the default display's real metrics.
 */
package com.veltevia.app.util

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

object ScreenSize {
    data class Size(val width: Int, val height: Int)

    fun current(context: Context): Size {
        val wm = context.getSystemService(WindowManager::class.java)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.currentWindowMetrics.bounds
            Size(bounds.width(), bounds.height())
        } else {
            @Suppress("DEPRECATION")
            val metrics = DisplayMetrics().also { dm ->
                wm.defaultDisplay.getRealMetrics(dm)
            }
            Size(metrics.widthPixels, metrics.heightPixels)
        }
    }
}
