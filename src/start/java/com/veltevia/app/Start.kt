/*
 * Runs AppHost's single test through JUnitCore from main, prints each failure's trace, and exits
 * with 0 on success or 1 otherwise. The test starts StandInServer and points PublicLanding at it
 * through a system property. It then builds the activity named by the package's launch intent and
 * lets AndroidHost settle. Finally it prints the visible texts and renders the decor view to a
 * PNG.
 */
package com.veltevia.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veltevia.app.util.PublicLanding
import com.veltevia.stubs.StandInServer
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric, as Android would: the manifest's Application, then the
 * launcher activity from its launcher intent, with the stand-in server from stubs/ as the site.
 * Prints the main screen's texts and writes target/start-screenshot.png.
 */
fun main() {
    val result = JUnitCore().run(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class AppHost {
    @Test
    fun launch() {
        // Started inside the host: ktor looks for android.os.Build, which only the host can load.
        val site = StandInServer().start()
        // Set before the activity is built, so every URL the app takes from PublicLanding points
        // at this site.
        System.setProperty(PublicLanding.STUB_URL_PROPERTY, site.url)
        println("stand-in server: ${site.url}")
        val app = RuntimeEnvironment.getApplication()
        // Fails here if the package declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Settled twice with a pause between, so work that the first pass started off the main
        // thread can post back and be run by the second.
        AndroidHost.settle()
        Thread.sleep(500)
        AndroidHost.settle()
        val root = activity.window.decorView
        println("== ${app.javaClass.simpleName} / ${activityClass.simpleName} ==")
        printTexts(root)
        // Measured and laid out explicitly at full pixel size, so that draw renders the whole
        // screen into the bitmap.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
        )
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start-screenshot.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
        site.stop()
    }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE is skipped along with all of its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) {
            // Disabled text views are marked, for example "Button (disabled): Start".
            println("${view.javaClass.simpleName}${if (view.isEnabled) "" else " (disabled)"}: ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
