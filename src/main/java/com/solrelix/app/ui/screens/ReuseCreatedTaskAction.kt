/*
 * A no-argument callback that sends the fixed ReuseCreatedTask action to the handler each time.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.ui.MainAction

internal class ReuseCreatedTaskAction(
    private val onAction: (MainAction) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.ReuseCreatedTask)
    }
}
