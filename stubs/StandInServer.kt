// Stand-in for the servers the app talks to that can't be had here: the site at
// www.landing.example (its API, sign-in pages and relay; see SiteApi.kt and Relay.kt) and the Uber
// and Lyft driver sites' earnings feeds (DriverFeeds.kt). One ktor server on 127.0.0.1 that keeps
// everything in memory. The app is pointed at it by PublicLanding.STUB_URL_PROPERTY.
package com.veltevia.stubs

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class StandInServer {
    private val random = SecureRandom()
    private var engine: EmbeddedServer<*, *>? = null
    lateinit var url: String
        private set

    /** Bearer tokens issued by sign-in and phone-link claims. */
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Link codes of car sessions, claimable once. */
    val linkCodes: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** The membership stand-in: inactive unless a test sets it. */
    @Volatile var membershipPaid = false

    /** What api/app-version answers. */
    @Volatile var appVersion: JSONObject = JSONObject()
        .put("ok", true).put("latestVersionCode", 1).put("latestVersionName", "1.0")
        .put("minVersionCode", 1).put("apkUrl", "").put("notes", JSONObject.NULL)

    /** Recorded offers by id, with their settled amounts once synced. */
    val offers = ConcurrentHashMap<String, JSONObject>()
    val cards = ConcurrentHashMap<String, ByteArray>()
    @Volatile var shiftEnds = 0

    /** What the driver sites' feeds return. */
    val uberActivities = JSONArray()
    val lyftTimeframes = JSONArray()

    val relay = Relay()

    fun start(): StandInServer {
        val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                siteApi(this@StandInServer)
                relay.routes(this)
                driverFeeds(this@StandInServer)
            }
        }.start(wait = false)
        val port = runBlocking { server.engine.resolvedConnectors().first().port }
        url = "http://127.0.0.1:$port"
        engine = server
        return this
    }

    fun stop() {
        engine?.stop(100, 500)
    }

    fun issueToken(): String = hex(16).also { tokens += it }

    /** A car display's session: its relay id and the link code in its QR. */
    fun newCarSession(): Pair<String, String> = hex(8) to hex(6).also { linkCodes += it }

    private fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
