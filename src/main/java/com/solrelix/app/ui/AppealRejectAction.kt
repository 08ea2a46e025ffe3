/*
 * Adapts a (subtask id, appeal reason) callback into MainAction.AppealReject, dispatched through
 * onAction.
 */
package com.solrelix.app.ui

class AppealRejectAction(
    private val onAction: (MainAction) -> Unit,
) : (Int, String) -> Unit {
    override fun invoke(
        subTaskId: Int,
        appealReason: String
    ) {
        onAction(MainAction.AppealReject(subTaskId, appealReason))
    }
}
