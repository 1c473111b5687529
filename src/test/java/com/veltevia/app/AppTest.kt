/*
 * Base class for the Robolectric tests. Before each test a new StandInServer starts and its URL is
 * placed in the PublicLanding system property. After each test the relay and the runtime server
 * are stopped, the PIN is cleared, AndroidHost's services are ended and the site is stopped,
 * because those objects outlive any single test. Helpers sign in with a token from the site,
 * launch MainActivity and settle, build a server whose replies break off, and wrap a websocket
 * whose events are collected in a queue.
 */
package com.veltevia.app

import android.app.Application
import com.veltevia.app.runtime.MirrorRuntime
import com.veltevia.app.tunnel.DropletRelay
import com.veltevia.app.util.AppPreferences
import com.veltevia.app.util.PublicLanding
import com.veltevia.stubs.StandInServer
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Each test gets a fresh stand-in site, and the app's process-wide state is reset after it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var site: StandInServer
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A plain client with no network binding, created once per test instance.
     */
    protected val http = OkHttpClient()

    @Before
    fun startSite() {
        site = StandInServer().start()
        System.setProperty(PublicLanding.STUB_URL_PROPERTY, site.url)
    }

    @After
    fun resetApp() {
        // DropletRelay is a process-wide object, so without this its session and socket would
        // carry into the next test.
        DropletRelay.stop()
        MirrorRuntime.stopServer(clearPin = true)
        AndroidHost.reset()
        site.stop()
    }

    /**
     * The site issues the token, the app stores it as its API token, and the same token is
     * returned to the test.
     */
    protected fun signIn(): String = site.issueToken().also { AppPreferences.setApiAuthToken(app, it) }

    protected fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { AndroidHost.settle() }

    protected fun settle(until: () -> Boolean) = AndroidHost.settle(until = until)

    /** A server whose every reply is a 200 that breaks off before the body its Content-Length announces. */
    protected fun brokenReplyUrl(): String {
        // Port 0 picks a free port, and the server listens on loopback only.
        val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
        // A daemon thread, so the endless accept loop does not keep the JVM alive.
        thread(isDaemon = true) {
            while (true) server.accept().use { c ->
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{".toByteArray())
                c.shutdownOutput()
                // Drains the request until the client closes, and only then closes the connection.
                c.getInputStream().readBytes()
            }
        }
        return "http://127.0.0.1:${server.localPort}"
    }

    /** A websocket whose text messages, and binary frames as "binary:<size>", land in [messages]. */
    protected class Socket(http: OkHttpClient, url: String) : WebSocketListener() {
        val messages = LinkedBlockingQueue<String>()
        val ws: WebSocket = http.newWebSocket(Request.Builder().url(url).build(), this)

        override fun onMessage(webSocket: WebSocket, text: String) { messages += text }
        /**
         * A 1,234-byte frame is recorded as "binary:1234".
         */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { messages += "binary:${bytes.size}" }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { messages += "closed:$code" }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { messages += "failure" }

        /**
         * Waits up to 10 seconds and throws if nothing arrives.
         */
        fun next(): String = messages.poll(10, TimeUnit.SECONDS) ?: error("no message")
        fun nextOfType(type: String): String {
            // Skips every other message. The match needs compact JSON with no space after the
            // colon, which is how JSONObject.toString writes it.
            while (true) next().takeIf { it.contains("\"type\":\"$type\"") }?.let { return it }
        }
    }
}
