package com.veltevia.app

import android.app.Service
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays Android's part that Robolectric leaves undone: the services the app starts are created
 * and given their start commands, and the main looper runs what was posted to it.
 */
object AndroidHost {
    private val services = mutableMapOf<String, Service>()

    /** Runs the main looper and every service start until nothing is left, or [until] holds. */
    fun settle(timeoutMs: Long = 10_000, until: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val app = shadowOf(RuntimeEnvironment.getApplication())
            while (true) {
                val intent = app.nextStartedService ?: break
                val name = intent.component!!.className
                @Suppress("UNCHECKED_CAST")
                val service = services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get()
                }
                service.onStartCommand(intent, 0, 1)
                if (shadowOf(service).isStoppedBySelf) services.remove(name)?.onDestroy()
            }
            if (until()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for the app" }
            Thread.sleep(20)
        }
    }

    /** Ends the services still running, as Android does when the process goes. */
    fun reset() {
        services.values.forEach { it.onDestroy() }
        services.clear()
    }
}
