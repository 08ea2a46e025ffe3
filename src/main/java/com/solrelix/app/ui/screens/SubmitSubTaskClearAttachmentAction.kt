/*
 * Adapts a per-URL clear callback by binding the sub-task id fixed at construction.
 */
package com.solrelix.app.ui.screens

private class SubmitSubTaskClearAttachmentAction(
    private val onClearAttachment: (Int, String) -> Unit,
    private val subTaskId: Int,
) : (String) -> Unit {
    override fun invoke(url: String) {
        onClearAttachment(subTaskId, url)
    }
}
