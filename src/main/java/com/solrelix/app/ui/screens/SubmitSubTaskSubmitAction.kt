/*
 * Binds a sub-task id so that submitting needs no arguments.
 */
package com.solrelix.app.ui.screens

private class SubmitSubTaskSubmitAction(
    private val onSubmit: (Int) -> Unit,
    private val subTaskId: Int,
) : () -> Unit {
    override fun invoke() {
        onSubmit(subTaskId)
    }
}
