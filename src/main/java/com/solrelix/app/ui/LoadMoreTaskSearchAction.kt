/*
 * No-argument callback that forwards MainAction.LoadMoreTaskSearch to the supplied dispatcher on
 * each call.
 */
package com.solrelix.app.ui

internal class LoadMoreTaskSearchAction(private val onAction: (MainAction) -> Unit) : () -> Unit {
    override fun invoke() = onAction(MainAction.LoadMoreTaskSearch)
}
