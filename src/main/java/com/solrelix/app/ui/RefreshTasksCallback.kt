/*
 * Turns each no-argument call into a RefreshTasks action for the dispatcher.
 */
package com.solrelix.app.ui

class RefreshTasksCallback(
    private val onAction: (MainAction) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.RefreshTasks)
    }
}
