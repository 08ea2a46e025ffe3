/*
 * Sends the RefreshPublishedTasks action to the callback on every invocation.
 */
package com.solrelix.app.ui

internal class RefreshPublishedTasksHandler(
    private val onAction: (MainAction) -> Unit
) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.RefreshPublishedTasks)
    }
}
