/*
 * No-argument callback that forwards MainAction.RefreshTaskSearch to the supplied dispatcher on
 * each call.
 */
package com.solrelix.app.ui

internal class RefreshTaskSearchAction(private val onAction: (MainAction) -> Unit) : () -> Unit {
    override fun invoke() = onAction(MainAction.RefreshTaskSearch)
}
