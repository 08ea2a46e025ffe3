/*
 * No-argument callback that dispatches MainAction.SubmitSearch, carrying no query text with it.
 */
package com.solrelix.app.ui

internal class SubmitSearchAction(private val onAction: (MainAction) -> Unit) : () -> Unit {
    override fun invoke() = onAction(MainAction.SubmitSearch)
}
