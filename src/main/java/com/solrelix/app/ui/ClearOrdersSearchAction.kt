/*
 * A no-argument callback that forwards MainAction.ClearOrdersSearch to onAction on every call.
 */
package com.solrelix.app.ui

class ClearOrdersSearchAction(
    private val onAction: (MainAction) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction(MainAction.ClearOrdersSearch)
    }
}
