/*
 * Binds a task detail so that a tap toggles that task's favorite by its id.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.data.model.TaskDetail

private class TaskDetailToggleFavoriteAction(
    private val onToggleFavorite: (Int) -> Unit,
    private val detail: TaskDetail,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(detail.taskId)
    }
}
