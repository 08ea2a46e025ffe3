/*
 * A no-argument callback that sends the fixed StartNewCreateTask action to the handler each time.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.ui.MainAction

internal class StartNewCreateTaskAction(
    private val onAction: (MainAction) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.StartNewCreateTask)
    }
}
