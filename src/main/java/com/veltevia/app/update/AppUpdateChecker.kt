/*
 * Works out whether the installed build needs an update by fetching a JSON snapshot from the
 * app-version endpoint and comparing version codes. check reads the installed code, sends an
 * asynchronous GET on a shared client, then passes the body through parse and classify and reports
 * the result once through the callback. The callback runs on OkHttp's callback thread, not the
 * caller's. A network error, a non-2xx reply, unusable JSON and a blank apkUrl all report Current.
 */
package com.veltevia.app.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.veltevia.app.util.PublicLanding
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Fetches the app-version endpoint and classifies the installed build against it.
 */
object AppUpdateChecker {

    private const val TAG = "AppUpdateChecker"
    /**
     * Built on first use and reused by every check, with 12-second connect and read timeouts.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Falls back to 0 when the lookup throws. Since parse raises the minimum to at least 1, a 0
     * here gives Force whenever apkUrl is set.
     */
    fun installedVersionCode(context: Context): Long {
        return try {
            // API 33 and later use the PackageInfoFlags overload of getPackageInfo.
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // longVersionCode exists from API 28; older releases widen the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode.toLong()
            }
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Asynchronous check. Network or parse failures never block the user — they get [AppUpdateStatus.Current].
     */
    fun check(context: Context, onResult: (AppUpdateStatus) -> Unit) {
        val installed = installedVersionCode(context)
        val url = PublicLanding.apiAppVersionUrl()
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "app-version fetch failed: ${e.message}")
                onResult(AppUpdateStatus.Current)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early returns.
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        onResult(AppUpdateStatus.Current)
                        return
                    }
                    // A missing or unreadable body becomes an empty string, which parse rejects.
                    val body = runCatching { resp.body?.string() }.getOrNull().orEmpty()
                    val info = parse(body)
                    if (info == null) {
                        onResult(AppUpdateStatus.Current)
                        return
                    }
                    onResult(classify(installed, info))
                }
            }
        })
    }

    /**
     * Pure policy from installed build + server snapshot.
     */
    internal fun classify(installed: Long, info: AppVersionInfo): AppUpdateStatus {
        // Without a download URL there is nothing to offer, so the result is Current even when the
        // installed build is behind.
        if (info.apkUrl.isBlank()) {
            return AppUpdateStatus.Current
        }
        return when {
            // Force is tested before Soft. With min 7 and latest 9, installed 5 gives Force, 8
            // gives Soft, and 9 or more gives Current.
            installed < info.minVersionCode -> AppUpdateStatus.Force(info, installed)
            installed < info.latestVersionCode -> AppUpdateStatus.Soft(info, installed)
            else -> AppUpdateStatus.Current
        }
    }

    /**
     * Parse the app-version JSON. Returns null if malformed or unusable.
     */
    private fun parse(raw: String): AppVersionInfo? {
        return try {
            val o = JSONObject(raw)
            // A missing or false "ok" flag rejects the whole snapshot.
            if (!o.optBoolean("ok", false)) return null
            val latest = o.optLong("latestVersionCode", 0L)
            val minRaw = o.optLong("minVersionCode", 1L)
            if (latest < 1L) return null
            // A blank name falls back to the code as text, so latest 42 becomes "42".
            val name = o.optString("latestVersionName", "").ifBlank { latest.toString() }
            // A missing, zero or negative minimum becomes 1.
            val min = if (minRaw < 1L) 1L else minRaw
            // Empty notes and the literal text "null" both become null.
            AppVersionInfo(
                latestVersionCode = latest,
                latestVersionName = name,
                minVersionCode = min,
                apkUrl = o.optString("apkUrl", "").trim(),
                notes = o.optString("notes", null)?.trim().let { n ->
                    if (n.isNullOrEmpty() || n == "null") null else n
                },
            )
        } catch (_: Exception) {
            // Invalid JSON that makes JSONObject throw ends up here as null.
            null
        }
    }
}
