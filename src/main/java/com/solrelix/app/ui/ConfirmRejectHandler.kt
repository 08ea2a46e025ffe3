/*
 * Wraps onAction as an Int callback that dispatches MainAction.ConfirmReject for the given
 * submissionId.
 */
package com.solrelix.app.ui

class ConfirmRejectHandler(
    private val onAction: (MainAction) -> Unit
) : (Int) -> Unit {
    override fun invoke(submissionId: Int) {
        onAction(MainAction.ConfirmReject(submissionId))
    }
}
