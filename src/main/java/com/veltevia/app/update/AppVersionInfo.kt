package com.veltevia.app.update

/**
 * Remote snapshot returned by the app-version endpoint.
 */
data class AppVersionInfo(
    val latestVersionCode: Long,
    val latestVersionName: String,
    val minVersionCode: Long,
    val apkUrl: String,
    val notes: String?,
)
