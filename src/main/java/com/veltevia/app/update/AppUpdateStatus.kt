package com.veltevia.app.update

/** Result of an app update check. */
sealed class AppUpdateStatus {
    data object Current : AppUpdateStatus()
    /**
     * Installed build is at or above minVersionCode but below latestVersionCode.
     */
    data class Soft(val info: AppVersionInfo, val installedVersionCode: Long) : AppUpdateStatus()
    /** Installed build is below server [AppVersionInfo.minVersionCode]. */
    data class Force(val info: AppVersionInfo, val installedVersionCode: Long) : AppUpdateStatus()
}
