/*
 * Wraps each confirm-new-password text edit in ChangeNewPasswordConfirmChanged and hands it to
 * onAction.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.ui.MainAction

internal class ConfirmPasswordHandler(
    private val onAction: (MainAction) -> Unit,
) : (String) -> Unit {
    override fun invoke(text: String) {
        onAction(MainAction.ChangeNewPasswordConfirmChanged(text))
    }
}
