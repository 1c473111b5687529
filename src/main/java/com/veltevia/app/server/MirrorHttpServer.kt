package com.veltevia.app.server

import android.content.Context
import android.util.Log
import com.veltevia.app.MirrorApp
import com.veltevia.app.session.MirrorSessionManager
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import org.json.JSONObject

/**
 * Local server for car clients on the hotspot: PIN pairing, the controller websocket that gets
 * the mirror frames and HUD messages, and session end.
 */
class MirrorHttpServer(context: Context) {
    private var engine: EmbeddedServer<*, *>? = null

    fun start() {
        engine = embeddedServer(CIO, port = MirrorApp.HTTP_PORT, host = "0.0.0.0") {
            install(WebSockets)
            routing {
                post("/api/pair") {
                    val pin = runCatching { JSONObject(call.receiveText()).optString("pin") }.getOrDefault("")
                    when (val r = MirrorSessionManager.tryPair(pin.trim(), call.request.origin.remoteHost)) {
                        is MirrorSessionManager.PairResult.Ok -> call.respondJson(
                            HttpStatusCode.OK,
                            JSONObject().put("token", r.token).put("expiresAt", r.expiresAt),
                        )
                        is MirrorSessionManager.PairResult.Fail -> call.respondJson(
                            when (r.reason) {
                                "rate_limited" -> HttpStatusCode.TooManyRequests
                                "server_stopped" -> HttpStatusCode.ServiceUnavailable
                                else -> HttpStatusCode.Forbidden
                            },
                            JSONObject().put("error", r.reason).put("retryAfterMs", r.retryAfterMs ?: JSONObject.NULL),
                        )
                    }
                }
                post("/api/session/end") {
                    val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")
                    if (!MirrorSessionManager.isAuthorized(token)) {
                        call.respondJson(HttpStatusCode.Unauthorized, JSONObject().put("error", "unauthorized"))
                        return@post
                    }
                    MirrorSessionManager.endSession()
                    call.respondJson(HttpStatusCode.OK, JSONObject().put("ok", true))
                }
                webSocket("/ws") {
                    if (!MirrorSessionManager.isAuthorized(call.request.queryParameters["token"])) {
                        close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unauthorized"))
                        return@webSocket
                    }
                    MirrorClientHub.setController(this)
                    try {
                        for (frame in incoming) Unit
                    } finally {
                        MirrorClientHub.remove(this)
                    }
                }
            }
        }.start(wait = false)
        Log.i(TAG, "listening on ${MirrorApp.HTTP_PORT}")
    }

    fun stop() {
        engine?.stop(200, 1_000)
        engine = null
    }

    private suspend fun ApplicationCall.respondJson(status: HttpStatusCode, body: JSONObject) =
        respondText(body.toString(), ContentType.Application.Json, status)

    companion object {
        private const val TAG = "MirrorHttpServer"
    }
}
