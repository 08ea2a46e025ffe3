package com.solrelix.app.ui

/**
 * Wraps the subtask id in RejectSubTask with no other arguments.
 */
private class RejectSubTaskHandler(
    private val onAction: (MainAction) -> Unit
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        onAction(MainAction.RejectSubTask(it))
    }
}
