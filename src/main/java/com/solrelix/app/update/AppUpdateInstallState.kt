/*
 * Holds an update install's stage, message text and optional progress, which is null by default.
 */
package com.solrelix.app.update

data class AppUpdateInstallState(
    val stage: AppUpdateInstallStage = AppUpdateInstallStage.Idle,
    val message: String = "",
    val progress: Float? = null,
)
