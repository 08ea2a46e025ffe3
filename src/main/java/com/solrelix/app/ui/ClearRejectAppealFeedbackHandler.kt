/*
 * A no-argument callback that sends MainAction.ClearRejectAppealFeedback to onAction.
 */
package com.solrelix.app.ui

class ClearRejectAppealFeedbackHandler(
    private val onAction: (MainAction) -> Unit
) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.ClearRejectAppealFeedback)
    }
}
