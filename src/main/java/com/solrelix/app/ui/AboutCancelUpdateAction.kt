/*
 * Zero-argument callable that forwards every invocation to the update installer's cancel method.
 */
package com.solrelix.app.ui

import com.solrelix.app.update.AppUpdateInstaller

internal class AboutCancelUpdateAction(
    private val updateInstaller: AppUpdateInstaller,
) : () -> Unit {
    override operator fun invoke() {
        updateInstaller.cancel()
    }
}
