/*
 * Wraps each new-password text edit in ChangeNewPasswordChanged and passes it to onAction.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.ui.MainAction

internal class NewPasswordHandler(
    private val onAction: (MainAction) -> Unit,
) : (String) -> Unit {
    override fun invoke(text: String) {
        onAction(MainAction.ChangeNewPasswordChanged(text))
    }
}
