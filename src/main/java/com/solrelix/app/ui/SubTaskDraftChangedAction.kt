/*
 * Turns a task id and draft text into SubTaskDraftChanged, passed to onAction.
 */
package com.solrelix.app.ui

internal class SubTaskDraftChangedAction(private val onAction: (MainAction) -> Unit) : (Int, String) -> Unit {
    override fun invoke(taskId: Int, text: String) = onAction(MainAction.SubTaskDraftChanged(taskId, text))
}
