/*
 * Turns each chosen PasswordVerificationMode into a PasswordVerificationModeChanged action and
 * passes it straight to onAction, with no filtering.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.ui.MainAction
import com.solrelix.app.ui.PasswordVerificationMode

internal class PasswordVerificationModeHandler(
    private val onAction: (MainAction) -> Unit,
) : (PasswordVerificationMode) -> Unit {
    override fun invoke(mode: PasswordVerificationMode) {
        onAction(MainAction.PasswordVerificationModeChanged(mode))
    }
}
