/*
 * Wraps each old-password text edit in ChangeOldPasswordChanged and passes it to onAction.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.ui.MainAction

internal class OldPasswordHandler(
    private val onAction: (MainAction) -> Unit,
) : (String) -> Unit {
    override fun invoke(text: String) {
        onAction(MainAction.ChangeOldPasswordChanged(text))
    }
}
