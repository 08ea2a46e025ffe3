/*
 * Forwards each remark edit with its sub-task id as a ReviewRemarkChanged action, so the remark
 * stays tied to one sub-task.
 */
package com.solrelix.app.ui

internal class ReviewRemarkChangedHandler(
    private val onAction: (MainAction) -> Unit
) : (Int, String) -> Unit {
    override fun invoke(subTaskId: Int, value: String) {
        onAction(MainAction.ReviewRemarkChanged(subTaskId, value))
    }
}
