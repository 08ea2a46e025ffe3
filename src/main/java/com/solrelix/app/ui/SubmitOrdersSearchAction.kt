/*
 * A no-argument callback that dispatches MainAction.SubmitOrdersSearch to onAction when invoked.
 */
package com.solrelix.app.ui

class SubmitOrdersSearchAction(
    private val onAction: (MainAction) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.SubmitOrdersSearch)
    }
}
