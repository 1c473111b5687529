/*
 * Holds process-wide state for the mirroring server as state flows: whether it is running, the
 * capture phase, the join PIN, the car session id, the current session token with its expiry, and
 * the viewer count. rotatePin issues a six-digit PIN and drops any token. tryPair checks a PIN per
 * client key, locking a key out after repeated misses, and on success issues a random token.
 * isAuthorized validates tokens and expires them lazily when checked. Stopping the server, or
 * calling resetAll, drops the viewer, the token and all failure records.
 */
package com.veltevia.app.session

import com.veltevia.app.rideshare.RideshareHudState
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory ride sessions: short PIN, rate limits, session tokens.
 * Optionally holds a car session id ([carSessionId]).
 */
object MirrorSessionManager {
    /**
     * Thirty minutes (1,800,000 ms) from a successful tryPair; acceptRelaySession takes its expiry
     * from the caller instead.
     */
    private const val SESSION_TTL_MS = 30 * 60 * 1000L
    /**
     * Five wrong PINs in a row from one client key lock that key for LOCKOUT_MS (30 s).
     */
    private const val MAX_FAILS = 5
    private const val LOCKOUT_MS = 30_000L

    private val secureRandom = SecureRandom()

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    private val _pin = MutableStateFlow<String?>(null)
    val pin: StateFlow<String?> = _pin.asStateFlow()

    /** Relay id when this phone can be selected in the car (not the join PIN). */
    private val _carSessionId = MutableStateFlow<String?>(null)
    val carSessionId: StateFlow<String?> = _carSessionId.asStateFlow()

    private val _sessionToken = MutableStateFlow<String?>(null)
    val sessionToken: StateFlow<String?> = _sessionToken.asStateFlow()

    private val _expiresAt = MutableStateFlow(0L)
    val expiresAt: StateFlow<Long> = _expiresAt.asStateFlow()

    /** Paired web viewer count. */
    private val _clientCount = MutableStateFlow(0)
    val clientCount: StateFlow<Int> = _clientCount.asStateFlow()

    private val _viewerConnected = MutableStateFlow(false)
    val viewerConnected: StateFlow<Boolean> = _viewerConnected.asStateFlow()

    private val _captureActive = MutableStateFlow(false)
    val captureActive: StateFlow<Boolean> = _captureActive.asStateFlow()

    /** True while capture is starting but not yet active. */
    private val _captureStarting = MutableStateFlow(false)
    val captureStarting: StateFlow<Boolean> = _captureStarting.asStateFlow()

    /**
     * Consecutive wrong PINs for one client, plus the epoch-ms lockout end; 0 means not locked.
     */
    private data class FailGate(val count: Int = 0, val lockedUntil: Long = 0L)
    private val failState = ConcurrentHashMap<String, FailGate>()

    /**
     * Stopping also disconnects the viewer, which clears the token, and forgets every lockout, so
     * lockouts never outlive a run.
     */
    fun markRunning(value: Boolean) {
        _running.value = value
        if (!value) {
            markViewerDisconnected()
            failState.clear()
        }
    }

    /**
     * Becoming active ends the starting phase; setting false leaves the starting flag as it was.
     */
    fun markCaptureActive(value: Boolean) {
        _captureActive.value = value
        if (value) _captureStarting.value = false
    }

    fun markCaptureStarting(value: Boolean) {
        _captureStarting.value = value
    }

    /** Full reset of session, capture and HUD state. */
    fun resetAll() {
        // The PIN is set to null, so tryPair reports server_stopped until rotatePin runs again.
        _running.value = false
        markViewerDisconnected()
        _captureActive.value = false
        _captureStarting.value = false
        _pin.value = null
        _carSessionId.value = null
        failState.clear()
        RideshareHudState.reset()
    }

    /** Register eligibility for car discovery (independent of join PIN). */
    fun attachCarSession(sessionId: String) {
        // " ABC " and "abc" store the same id.
        _carSessionId.value = sessionId.trim().lowercase()
    }

    /** Stores a session token accepted by the relay and marks the viewer connected. */
    fun acceptRelaySession(token: String, expiresAt: Long) {
        _sessionToken.value = token
        _expiresAt.value = expiresAt
        _clientCount.value = 1
        _viewerConnected.value = true
    }

    fun markViewerDisconnected() {
        _viewerConnected.value = false
        _clientCount.value = 0
        clearSession()
    }

    fun rotatePin(): String {
        // Picks 0..999999, padded to six digits, so 4217 becomes "004217".
        val next = secureRandom.nextInt(1_000_000).toString().padStart(6, '0')
        _pin.value = next
        // A new PIN voids the old token, so a connected viewer must pair again.
        clearSession()
        _clientCount.value = 0
        return next
    }

    fun tryPair(pin: String, clientKey: String): PairResult {
        val current = _pin.value ?: return PairResult.Fail("server_stopped")
        if (!_running.value) return PairResult.Fail("server_stopped")

        val now = System.currentTimeMillis()
        val gate = failState[clientKey]
        // During a lockout the PIN is never compared, so even a correct PIN is rejected; a lock
        // ending 12,000 ms from now gives retryAfterMs 12000.
        if (gate != null && now < gate.lockedUntil) {
            return PairResult.Fail("rate_limited", retryAfterMs = gate.lockedUntil - now)
        }

        if (pin != current) {
            // compute updates the key atomically. The fourth miss stores count 4; the fifth stores
            // FailGate(0, now + 30000) and returns rate_limited with 30000, and counting restarts
            // from zero afterwards.
            val after = failState.compute(clientKey) { _, prev ->
                val base = prev ?: FailGate()
                val count = base.count + 1
                if (count >= MAX_FAILS) FailGate(0, now + LOCKOUT_MS) else FailGate(count, 0)
            }!!
            if (now < after.lockedUntil) {
                return PairResult.Fail("rate_limited", retryAfterMs = after.lockedUntil - now)
            }
            return PairResult.Fail("invalid_pin")
        }

        failState.remove(clientKey)
        val bytes = ByteArray(16)
        secureRandom.nextBytes(bytes)
        // Each of the 16 bytes becomes two hex digits, giving a 32-character token; only one token
        // is held, so pairing replaces any earlier viewer's token.
        val token = bytes.joinToString("") { "%02x".format(it) }
        _sessionToken.value = token
        _expiresAt.value = now + SESSION_TTL_MS
        // Counts as one paired client.
        _clientCount.value = 1
        return PairResult.Ok(token, _expiresAt.value)
    }

    fun isAuthorized(token: String?): Boolean {
        val session = _sessionToken.value ?: return false
        if (token.isNullOrBlank() || token != session) return false
        // Expiry is strict, so a token is still valid at exactly expiresAt; once past it, the
        // session is cleared on this check.
        if (System.currentTimeMillis() > _expiresAt.value) {
            clearSession()
            _clientCount.value = 0
            return false
        }
        return true
    }

    fun endSession() {
        markViewerDisconnected()
    }

    private fun clearSession() {
        _sessionToken.value = null
        _expiresAt.value = 0L
    }

    /**
     * Fail reasons used here are server_stopped, rate_limited (with retryAfterMs) and invalid_pin.
     */
    sealed class PairResult {
        data class Ok(val token: String, val expiresAt: Long) : PairResult()

        data class Fail(val reason: String, val retryAfterMs: Long? = null) : PairResult()
    }
}
