package com.veltevia.app.ubersync

import android.util.Log
import android.webkit.CookieManager
import com.veltevia.app.util.PublicLanding
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object UberFeedClient {

    private const val TAG = "UberFeedClient"

    val EARNINGS_HOME get() = "${PublicLanding.stubUrl ?: "https://drivers.uber.com"}/earnings/activities"

    val FEED_URL get() =
        "${PublicLanding.stubUrl ?: "https://drivers.uber.com"}/earnings/api/getWebActivityFeed?localeCode=en"

    /** Captures Uber's activity feed responses from the WebView's fetch and XHR calls. */
    val FEED_HOOK_JS =
        """
(function(){
  if (window.__rydeUberFeedHooked) return;
  window.__rydeUberFeedHooked = true;
  function deliver(t) {
    try {
      var s = String(t || '').replace(/^\)]\}',?\s*/, '').trim();
      var j = JSON.parse(s);
      if (j && (j.status === 'success' || j.data) && j.data && j.data.activities) {
        if (typeof AndroidUberSync !== 'undefined') AndroidUberSync.onFeed(s);
      } else if (j && Array.isArray(j.activities)) {
        if (typeof AndroidUberSync !== 'undefined') AndroidUberSync.onFeed(s);
      }
    } catch (e) {}
  }
  function urlHasFeed(u) {
    return String(u || '').indexOf('getWebActivityFeed') !== -1;
  }
  var origFetch = window.fetch;
  if (typeof origFetch === 'function') {
    window.fetch = function() {
      var args = arguments;
      return origFetch.apply(this, args).then(function(r) {
        try {
          var u = typeof args[0] === 'string' ? args[0] : (args[0] && args[0].url) || '';
          if (urlHasFeed(u)) {
            r.clone().text().then(deliver).catch(function(){});
          }
        } catch (e) {}
        return r;
      });
    };
  }
  var XO = window.XMLHttpRequest;
  if (XO && XO.prototype) {
    var open = XO.prototype.open;
    var send = XO.prototype.send;
    XO.prototype.open = function(method, url) {
      this.__rydeUrl = url;
      return open.apply(this, arguments);
    };
    XO.prototype.send = function() {
      var xhr = this;
      xhr.addEventListener('load', function() {
        try {
          if (urlHasFeed(xhr.__rydeUrl)) deliver(xhr.responseText);
        } catch (e) {}
      });
      return send.apply(this, arguments);
    };
  }
})();
""".trimIndent()

    /**
     * Runs while WebView is on drivers.uber.com. Tries multiple feed URL shapes
     * and reports auth or non-feed responses through onFeedError.
     */
    val FEED_FETCH_JS = """
(function(){
  var page = String(location.href || '');
  var host = String(location.host || '');
  function fail(msg) {
    if (typeof AndroidUberSync !== 'undefined') {
      AndroidUberSync.onFeedError(msg + ' @ ' + page);
    }
  }
  function ok(text) {
    if (typeof AndroidUberSync !== 'undefined') AndroidUberSync.onFeed(text);
  }
  function looksLikeFeed(t) {
    if (!t || typeof t !== 'string') return false;
    var s = t.replace(/^\)]\}',?\s*/, '').trim();
    if (s.charAt(0) !== '{') return false;
    try {
      var j = JSON.parse(s);
      return !!(j && j.status === 'success' && j.data && Array.isArray(j.data.activities));
    } catch (e) { return false; }
  }
  function tryFetch(url) {
    return fetch(url, {
      method: 'GET',
      credentials: 'include',
      headers: {
        'Accept': 'application/json, text/plain, */*',
        'x-requested-with': 'XMLHttpRequest'
      }
    }).then(function(r) {
      return r.text().then(function(t) {
        return { status: r.status, text: t, url: url };
      });
    });
  }
  if (host.indexOf('drivers.uber.com') === -1) {
    fail('wrong_host_' + host);
    return;
  }
  var urls = [
    'https://drivers.uber.com/earnings/api/getWebActivityFeed?localeCode=en',
    'https://drivers.uber.com/earnings/api/getWebActivityFeed',
    'https://drivers.uber.com/earnings/api/getWebActivityFeed?localeCode=en-US'
  ];
  (async function() {
    try {
      var last = null;
      for (var i = 0; i < urls.length; i++) {
        var res = await tryFetch(urls[i]);
        last = res;
        if (looksLikeFeed(res.text)) {
          ok(res.text.replace(/^\)]\}',?\s*/, '').trim());
          return;
        }
        if (res.status === 401 || res.status === 403) {
          fail('http_' + res.status);
          return;
        }
      }
      var preview = last && last.text ? String(last.text).replace(/\s+/g,' ').slice(0, 80) : '';
      fail('http_' + (last ? last.status : 0) + '_not_feed:' + preview);
    } catch (e) {
      fail(String(e && e.message ? e.message : e));
    }
  })();
})();
""".trimIndent()

    /**
     * NeedsLogin and Error both carry an httpCode, which is 0 when no HTTP response was received.
     */
    sealed class FeedOutcome {
        data class Ok(val activities: JSONArray, val raw: JSONObject) : FeedOutcome()
        data class NeedsLogin(val httpCode: Int) : FeedOutcome()
        data class Error(val message: String, val httpCode: Int = 0) : FeedOutcome()
    }

    /**
     * One lazily built client is shared by all calls. Redirects are followed, so a redirect to a
     * login page shows up as HTML and is rejected by parseFeedBody.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    /**
     * This is a length heuristic over the whole cookie string; no particular cookie name is
     * checked. A 20-character string or shorter counts as no session.
     */
    fun hasUberSessionCookie(): Boolean {
        val cookies = CookieManager.getInstance().getCookie("https://drivers.uber.com").orEmpty()
        return cookies.isNotBlank() && cookies.length > 20
    }

    fun isDriversEarningsUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val u = url.lowercase(Locale.ROOT)
        return u.contains("drivers.uber.com") && u.contains("/earnings")
    }

    fun parseFeedBody(body: String, httpCode: Int = 200): FeedOutcome {
        // Removes the ")]}'" guard prefix that some JSON endpoints prepend. The comma form is
        // stripped first so no stray comma is left: ")]}',\n{...}" becomes "{...}".
        val trimmed = body.trim().removePrefix(")]}',").removePrefix(")]}'").trim()
        val preview = trimmed.replace("\\s+".toRegex(), " ").take(100)
        Log.i(TAG, "parseFeedBody len=${trimmed.length} preview=$preview")
        if (trimmed.isEmpty()) return FeedOutcome.Error("empty_body", httpCode)
        // A login or error page can arrive with a 2xx code, so markup is rejected here before any
        // JSON parsing is attempted.
        if (trimmed.startsWith("<") || trimmed.contains("<!DOCTYPE", ignoreCase = true)) {
            return FeedOutcome.Error("html_not_json", httpCode)
        }
        // A bare array is wrapped as {"status":"success","data":{"activities":[...]}} so every Ok
        // carries the same raw shape.
        if (trimmed.startsWith("[")) {
            val arr = runCatching { JSONArray(trimmed) }.getOrNull()
                ?: return FeedOutcome.Error("bad_json:$preview", httpCode)
            val wrapped = JSONObject()
                .put("status", "success")
                .put("data", JSONObject().put("activities", arr))
            return FeedOutcome.Ok(arr, wrapped)
        }
        val json = runCatching { JSONObject(trimmed) }.getOrNull()
            ?: return FeedOutcome.Error("bad_json:$preview", httpCode)

        if (json.has("data")) {
            val status = json.optString("status")
            // A missing or empty status is accepted. Any other non-"success" value is treated as
            // an expired session, not a parse failure.
            if (status.isNotEmpty() && status != "success") {
                Log.w(TAG, "feed status=$status body=$preview")
                return FeedOutcome.NeedsLogin(httpCode)
            }
            val acts = json.optJSONObject("data")?.optJSONArray("activities")
            if (acts != null) return FeedOutcome.Ok(acts, json)
        }
        // This is also reached when "data" exists but holds no activities array. The whole object
        // then becomes "data" in the wrapped raw.
        val acts = json.optJSONArray("activities")
        if (acts != null) {
            val data = JSONObject().put("status", "success").put("data", json)
            return FeedOutcome.Ok(acts, data)
        }
        return FeedOutcome.Error("no_activities:$preview", httpCode)
    }

    /**
     * This blocks on OkHttp execute, so it must run off the main thread. It sends the WebView's
     * drivers.uber.com cookies with the request.
     */
    fun fetchActivityFeed(cursor: String? = null): FeedOutcome {
        val cookies = CookieManager.getInstance().getCookie("https://drivers.uber.com").orEmpty()
        // An httpCode of 0 means no request was sent.
        if (cookies.isBlank()) return FeedOutcome.NeedsLogin(0)

        var url = FEED_URL
        if (!cursor.isNullOrBlank()) {
            // The separator is "&" because FEED_URL already has a query string.
            url += "&cursor=" + URLEncoder.encode(cursor, "UTF-8")
        }

        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Cookie", cookies)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
            )
            .header("Referer", EARNINGS_HOME)
            .header("Origin", "https://drivers.uber.com")
            .get()
            .build()

        return try {
            client.newCall(req).execute().use { resp ->
                val code = resp.code
                val body = resp.body?.string().orEmpty()
                Log.i(TAG, "cookie-replay HTTP $code len=${body.length}")
                // 401 and 403 must be matched before isSuccessful, otherwise they would come back
                // as a generic Error instead of NeedsLogin.
                when (code) {
                    401, 403 -> FeedOutcome.NeedsLogin(code)
                    else -> {
                        if (!resp.isSuccessful) {
                            Log.w(TAG, "feed HTTP $code: ${body.take(200)}")
                            // Returning from inside use still closes the response.
                            return FeedOutcome.Error("http_$code", code)
                        }
                        parseFeedBody(body, code)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "feed fetch failed: ${e.message}")
            // A network failure or timeout has no HTTP code, so httpCode keeps its default of 0.
            FeedOutcome.Error(e.message ?: "network")
        }
    }
}
