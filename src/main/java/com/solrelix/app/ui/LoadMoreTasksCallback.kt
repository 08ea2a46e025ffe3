/*
 * Turns each no-argument call into a LoadMoreTasks action for the dispatcher.
 */
package com.solrelix.app.ui

class LoadMoreTasksCallback(
    private val onAction: (MainAction) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.LoadMoreTasks)
    }
}
