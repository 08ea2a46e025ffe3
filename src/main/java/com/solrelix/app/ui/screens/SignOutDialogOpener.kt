/*
 * Sets the given Boolean state to true when called; it never sets it false.
 */
package com.solrelix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SignOutDialogOpener(
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = true
    }
}
