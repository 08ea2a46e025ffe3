package com.solrelix.app.ui

/**
 * Wraps the task id in RefundPublisherTask; nothing is confirmed here.
 */
private class RefundPublisherTaskHandler(
    private val onAction: (MainAction) -> Unit
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        onAction(MainAction.RefundPublisherTask(it))
    }
}
