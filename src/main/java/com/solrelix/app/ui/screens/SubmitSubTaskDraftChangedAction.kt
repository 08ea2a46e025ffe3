/*
 * Adapts a text-change callback by pairing each new text with the bound sub-task id.
 */
package com.solrelix.app.ui.screens

private class SubmitSubTaskDraftChangedAction(
    private val onDraftChanged: (Int, String) -> Unit,
    private val subTaskId: Int,
) : (String) -> Unit {
    override fun invoke(text: String) {
        onDraftChanged(subTaskId, text)
    }
}
