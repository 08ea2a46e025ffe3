/*
 * Adapts a (submissionId, reason) callback into a MainAction.AppealReject sent through the
 * injected onAction.
 */
package com.solrelix.app.ui

class AppealRejectHandler(
    private val onAction: (MainAction) -> Unit
) : (Int, String) -> Unit {
    override fun invoke(submissionId: Int, reason: String) {
        onAction(MainAction.AppealReject(submissionId, reason))
    }
}
