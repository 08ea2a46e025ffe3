/*
 * Packs a task id and paths into UploadSubTaskAttachments for onAction.
 */
package com.solrelix.app.ui

internal class UploadSubTaskAttachmentsAction(private val onAction: (MainAction) -> Unit) : (Int, List<String>) -> Unit {
    override fun invoke(taskId: Int, paths: List<String>) = onAction(MainAction.UploadSubTaskAttachments(taskId, paths))
}
