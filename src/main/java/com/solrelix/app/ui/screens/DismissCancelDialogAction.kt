/*
 * A no-argument callback that only hides the cancel dialog and sends no action.
 */
package com.solrelix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissCancelDialogAction(
    private val showCancelDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCancelDialog.value = false
    }
}
