/*
 * Sends the LoadMorePublishedTasks action to the callback each time it is invoked.
 */
package com.solrelix.app.ui

internal class LoadMorePublishedTasksHandler(
    private val onAction: (MainAction) -> Unit
) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.LoadMorePublishedTasks)
    }
}
