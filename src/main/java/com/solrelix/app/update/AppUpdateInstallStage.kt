/*
 * Names the stages of installing an app update, including a Failed stage.
 */
package com.solrelix.app.update

enum class AppUpdateInstallStage {
    Idle,
    Downloading,
    AwaitingInstallPermission,
    OpeningInstaller,
    Failed,
}
