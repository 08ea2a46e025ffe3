package com.solrelix.app.ui

class ConfirmRejectAction(
    private val onAction: (MainAction) -> Unit,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // The argument is passed unchanged as ConfirmReject's only value.
        onAction(MainAction.ConfirmReject(it))
    }
}
