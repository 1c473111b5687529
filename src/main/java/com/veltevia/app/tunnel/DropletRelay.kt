/*
 * Keeps one websocket open to the public relay for the current car session. start builds an OkHttp
 * client on the network HotspotNetworking returns, when there is one, and connect opens the
 * socket. The Listener updates the online and status flows, answers pair requests through
 * MirrorSessionManager, and after a close or failure schedules connect again three seconds later.
 * The shared sessionId acts as the guard: connect and dropped act only while it still equals the
 * listener's sid, so stop, which clears it, ends the reconnect loop. stop also posts the session
 * id to the relay end URL.
 */
package com.veltevia.app.tunnel

import android.content.Context
import android.util.Log
import com.veltevia.app.session.MirrorSessionManager
import com.veltevia.app.util.HotspotNetworking
import com.veltevia.app.util.PublicLanding
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * The phone's side of the public relay for a car session: frames go out as binary, control
 * messages as text, and the car pairs with the PIN through it.
 */
object DropletRelay {
    private const val TAG = "DropletRelay"
    private const val RECONNECT_MS = 3_000L
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Written from OkHttp listener threads as well as from start and stop, and exposed read-only
     * through status.
     */
    private val _status = MutableStateFlow("Relay off")
    val status: StateFlow<String> = _status.asStateFlow()

    private val _online = MutableStateFlow(false)
    val online: StateFlow<Boolean> = _online.asStateFlow()

    /**
     * A single thread, so scheduled reconnects run one at a time; each one enters connect, which
     * shares the object's lock with start and stop.
     */
    private val reconnects = Executors.newSingleThreadScheduledExecutor()

    /**
     * Null after stop. Listeners compare it with their own sid to tell whether their reconnects
     * are still wanted.
     */
    @Volatile private var sessionId: String? = null
    @Volatile private var socket: WebSocket? = null
    @Volatile private var client: OkHttpClient? = null

    /** Connects to the relay for [sessionId] over the internet network, and keeps reconnecting until [stop]. */
    @Synchronized
    fun start(context: Context, sessionId: String) {
        // The old socket closes asynchronously. Once connect below replaces socket, the old
        // listener's dropped no longer matches it and schedules no reconnect for the old session.
        socket?.close(1000, "restart")
        this.sessionId = sessionId
        // When no network is returned, the builder keeps its default socket factory.
        val network = HotspotNetworking.internetNetwork(context)
        client = OkHttpClient.Builder()
            .apply { if (network != null) socketFactory(network.socketFactory) }
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
        connect(sessionId)
    }

    @Synchronized
    private fun connect(sid: String) {
        // A reconnect scheduled for an earlier session, or one firing after stop, finds sessionId
        // changed and returns without touching status.
        if (sessionId != sid) return
        _status.value = "Connecting…"
        val request = Request.Builder().url(PublicLanding.phoneRelayWsUrl(sid)).build()
        // client is null only before the first start, and then no socket is opened.
        socket = client?.newWebSocket(request, Listener(sid))
    }

    private class Listener(private val sid: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            _online.value = true
            _status.value = "Relay online"
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Text that is not JSON is ignored, and any type other than the two below falls
            // through.
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            // A pair request is answered on the same socket; viewer_left marks the viewer gone but
            // leaves the relay connection up.
            when (msg.optString("type")) {
                "pair" -> webSocket.send(pair(msg.optString("pin")).toString())
                "viewer_left" -> MirrorSessionManager.markViewerDisconnected()
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "relay failure: ${t.message}")
            dropped(webSocket)
        }

        private fun dropped(webSocket: WebSocket) {
            // After stop sets socket to null, or start replaces it, callbacks from the closed
            // socket stop here, so nothing is marked or rescheduled.
            if (webSocket !== socket) return
            _online.value = false
            MirrorSessionManager.markViewerDisconnected()
            // The socket is still current but the session has changed, so the viewer is marked
            // gone and no reconnect is scheduled.
            if (sessionId != sid) return
            _status.value = "Relay closed — reconnecting…"
            // connect runs on the executor thread after 3,000 ms and checks sessionId again when
            // it fires.
            reconnects.schedule({ connect(sid) }, RECONNECT_MS, TimeUnit.MILLISECONDS)
        }

        /** The car's PIN is checked like a local client's; on Ok the car is the connected viewer. */
        private fun pair(pin: String): JSONObject {
            // v and ts appear in both reply kinds.
            val base = JSONObject().put("v", 1).put("ts", System.currentTimeMillis())
            // The PIN is trimmed before the check, and the client label is "relay:" followed by
            // the session id, for example relay:abc for session abc.
            return when (val r = MirrorSessionManager.tryPair(pin.trim(), "relay:$sid")) {
                is MirrorSessionManager.PairResult.Ok -> {
                    // The session is accepted before the pair_ok reply is built and sent.
                    MirrorSessionManager.acceptRelaySession(r.token, r.expiresAt)
                    base.put("type", "pair_ok").put("token", r.token).put("expiresAt", r.expiresAt)
                }
                is MirrorSessionManager.PairResult.Fail -> base.put("type", "pair_fail")
                    .put("reason", r.reason)
                    .put("retryAfterMs", r.retryAfterMs ?: JSONObject.NULL)
            }
        }
    }

    fun sendFrame(jpeg: ByteArray) {
        // Sent as a binary message. While the relay is offline, frames are dropped rather than
        // queued.
        if (_online.value) socket?.send(jpeg.toByteString())
    }

    fun sendControl(message: JSONObject) {
        if (_online.value) socket?.send(message.toString())
    }

    /** Closes the relay, goes offline and tells the site the session has ended. */
    @Synchronized
    fun stop() {
        // If stop was already called, nothing is closed or posted a second time.
        val sid = sessionId ?: return
        // Cleared first so that a reconnect already on the executor finds the session gone and
        // does nothing.
        sessionId = null
        socket?.close(1000, "stop")
        socket = null
        _online.value = false
        _status.value = "Relay closed"
        val request = Request.Builder()
            .url(PublicLanding.relayEndUrl())
            .post(JSONObject().put("s", sid).toString().toRequestBody(JSON))
            .build()
        // Posted asynchronously on the same client, so it uses the same network. A failure is only
        // logged.
        client?.newCall(request)?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "relay end failed: ${e.message}")
            }

            // Closing the response releases its connection; the body is not read.
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }
}
