/*
 * Starts an app update from the current UI state's version info, handing the installer the latest
 * version and download URL.
 */
package com.solrelix.app.ui

import com.solrelix.app.update.AppUpdateInstaller

internal class AboutStartUpdateAction(
    private val state: MainUiState,
    private val updateInstaller: AppUpdateInstaller,
) : () -> Unit {
    override operator fun invoke() {
        val versionInfo = state.appVersionInfo
        val downloadUrl = versionInfo?.downloadUrl
        // Does nothing when the version info or its download URL is null.
        if (versionInfo != null && downloadUrl != null) {
            updateInstaller.start(versionInfo.latestVersion, downloadUrl)
        }
    }
}
