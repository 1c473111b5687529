package com.veltevia.app.util

import android.net.Uri

/**
 * Public site URLs and parsing of app / site links.
 * Phone relay uses [phoneRelayWsUrl]. The web viewer uses [viewerUrl].
 */
object PublicLanding {
    const val USE_TLS = true
    const val HOST = "www.landing.example"
    const val APEX_HOST = "landing.example"

    private val httpScheme get() = if (USE_TLS) "https" else "http"
    private val wsScheme get() = if (USE_TLS) "wss" else "ws"

    val BASE_URL: String get() = stubUrl?.let { "$it/" } ?: "$httpScheme://$HOST/"
    val WS_BASE: String get() = stubUrl?.replaceFirst("http", "ws") ?: "$wsScheme://$HOST"

    /** System property that points the site and the Uber feed at a stand-in server, e.g. "http://127.0.0.1:8099". */
    const val STUB_URL_PROPERTY = "veltevia.stub.url"
    /**
     * Read on every access, so setting the property at runtime affects every URL built afterwards.
     */
    val stubUrl: String? get() = System.getProperty(STUB_URL_PROPERTY)?.trimEnd('/')

    /** Phone relay WebSocket URL. */
    fun phoneRelayWsUrl(sessionId: String): String =
        "$WS_BASE/relay/phone?s=${sessionId.trim().lowercase()}"

    fun relayEndUrl(): String = "${BASE_URL}relay/end"

    /** API endpoints. */
    fun apiOffersUrl(): String = "${BASE_URL}api/offers"

    /**
     * Both bounds are encoded so characters such as "+" or ":" in ISO timestamps reach the server
     * as literal query values.
     */
    fun apiOffersRangeUrl(fromIso: String, toIso: String): String =
        "${BASE_URL}api/offers?from=${Uri.encode(fromIso)}&to=${Uri.encode(toIso)}"

    fun apiOfferUrl(offerId: String): String = "${BASE_URL}api/offers/${Uri.encode(offerId.trim())}"

    fun apiOfferCardUrl(offerId: String): String =
        "${BASE_URL}api/offers/${offerId.trim()}/card"

    /**
     * Absolute http(s) URLs pass through unchanged, with the scheme matched in any case; anything
     * else is a path on the base, e.g. "api/x" and "/api/x" both give BASE_URL without its slash
     * plus "/api/x".
     */
    fun absoluteApiUrl(pathOrUrl: String): String {
        val raw = pathOrUrl.trim()
        if (raw.startsWith("http://", ignoreCase = true) ||
            raw.startsWith("https://", ignoreCase = true)
        ) {
            return raw
        }
        val path = if (raw.startsWith("/")) raw else "/$raw"
        return BASE_URL.trimEnd('/') + path
    }

    fun apiShiftEndUrl(): String = "${BASE_URL}api/shifts/current/end"

    fun apiUberSyncFeedUrl(): String = "${BASE_URL}api/uber-sync/feed"

    fun apiLyftSyncFeedUrl(): String = "${BASE_URL}api/lyft-sync/feed"

    fun apiPhoneLinkClaimUrl(): String = "${BASE_URL}api/phone-link/claim"

    fun apiLoginUrl(): String = "${BASE_URL}api/login"

    fun apiSignupUrl(): String = "${BASE_URL}api/signup"

    fun apiAppVersionUrl(): String = "${BASE_URL}api/app-version"

    fun signupUrl(nextPath: String = "/connect/"): String =
        "${BASE_URL}signup/?next=${Uri.encode(nextPath)}"

    fun billingUrl(nextPath: String = "/connect/"): String =
        "${BASE_URL}billing/?next=${Uri.encode(nextPath)}"

    fun loginUrl(nextPath: String = "/connect/"): String =
        "${BASE_URL}login/?next=${Uri.encode(nextPath)}"

    /** Web viewer URL for a session. */
    fun viewerUrl(sessionId: String): String =
        "${BASE_URL}view/?s=${sessionId.trim().lowercase()}"

    fun parseAuthToken(raw: String): String? {
        val uri = Uri.parse(raw.trim())
        if (!uri.scheme.equals("veltevia", ignoreCase = true)) return null
        if (!uri.host.equals("auth", ignoreCase = true)) return null
        return uri.getQueryParameter("token")?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Link code from the `k` query parameter of a `veltevia://join` or site link. */
    fun parseJoinLinkCode(raw: String): String? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        val uri = runCatching { Uri.parse(text) }.getOrNull() ?: return null
        val code = uri.getQueryParameter("k")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
            ?: return null
        // After lowercasing, the code must be 8 to 16 hex characters, e.g. "AB12CD34" passes as
        // "ab12cd34"; the link origin is checked only after this.
        if (!code.matches(Regex("^[a-f0-9]{8,16}$"))) return null
        val allowed =
            when {
                uri.scheme.equals("veltevia", true) && uri.host.equals("join", true) -> true
                // Site links pass on host alone, with any scheme or path.
                uri.host?.lowercase() == APEX_HOST || uri.host?.lowercase() == HOST -> true
                else -> false
            }
        return if (allowed) code else null
    }

    /** Join token from the `token` query parameter of a `veltevia://join` or site link. */
    fun parseJoinAuthToken(raw: String): String? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        val uri = runCatching { Uri.parse(text) }.getOrNull() ?: return null
        // Unlike the link code, the token has no format check beyond being non-blank, and its case
        // is kept.
        val token = uri.getQueryParameter("token")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val allowed =
            when {
                uri.scheme.equals("veltevia", true) && uri.host.equals("join", true) -> true
                uri.host?.lowercase() == APEX_HOST || uri.host?.lowercase() == HOST -> true
                else -> false
            }
        return if (allowed) token else null
    }

    fun parseSessionId(raw: String): String? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        // Custom-scheme links take s from the query with no host check.
        if (text.startsWith("veltevia://", ignoreCase = true)) {
            val uri = runCatching { Uri.parse(text) }.getOrNull() ?: return null
            return normalizeId(uri.getQueryParameter("s"))
        }
        // Other URLs must be on HOST or APEX_HOST; text without "://" is treated as a bare id.
        if (text.contains("://")) {
            val uri = runCatching { Uri.parse(text) }.getOrNull() ?: return null
            val host = uri.host?.lowercase() ?: return null
            if (host != APEX_HOST && host != HOST) return null
            return normalizeId(uri.getQueryParameter("s"))
        }
        return normalizeId(text)
    }

    fun joinUrl(sessionId: String, linkCode: String? = null): String {
        val sid = sessionId.trim().lowercase()
        // The session id is lowercased but not validated or encoded; only the link code is
        // encoded, and k is omitted when the code is null or blank.
        val base = "veltevia://join?s=$sid"
        val code = linkCode?.trim()?.lowercase().orEmpty()
        return if (code.isEmpty()) base else "$base&k=${Uri.encode(code)}"
    }

    private fun normalizeId(raw: String?): String? {
        val id = raw?.trim()?.lowercase() ?: return null
        // Session ids allow 8 to 32 hex characters, wider than the 16 maximum for link codes; a
        // 33-character id gives null.
        return if (id.matches(Regex("^[a-f0-9]{8,32}$"))) id else null
    }
}
