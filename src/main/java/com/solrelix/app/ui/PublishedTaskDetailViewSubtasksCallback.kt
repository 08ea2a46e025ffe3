/*
 * Callback that opens the status-filtered sub-task records of the task selected in state, sending
 * the load action before navigating.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

internal class PublishedTaskDetailViewSubtasksCallback(
    private val state: MainUiState,
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController
) : (String) -> Unit {
    override fun invoke(status: String) {
        val task = state.selectedPublishedTask
        // With no selected task the call does nothing; task 7 with status "all" opens
        // published_subtasks/7/all.
        if (task != null) {
            onAction(MainAction.LoadPublisherSubTaskRecords(task.taskId, status))
            navController.navigate("published_subtasks/${task.taskId}/$status")
        }
    }
}
