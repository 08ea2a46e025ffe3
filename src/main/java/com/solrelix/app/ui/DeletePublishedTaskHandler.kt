package com.solrelix.app.ui

/**
 * Wraps the task id in DeletePublishedTask; nothing is confirmed here.
 */
private class DeletePublishedTaskHandler(
    private val onAction: (MainAction) -> Unit
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        onAction(MainAction.DeletePublishedTask(it))
    }
}
