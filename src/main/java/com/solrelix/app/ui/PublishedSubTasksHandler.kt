package com.solrelix.app.ui

import androidx.navigation.NavHostController

private class PublishedSubTasksHandler(
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController
) : (Int, String) -> Unit {
    /**
     * Loads detail and records, then navigates; taskId 7, status "done" gives
     * "published_subtasks/7/done".
     */
    override fun invoke(taskId: Int, status: String) {
        onAction(MainAction.LoadPublishedTaskDetail(taskId))
        onAction(MainAction.LoadPublisherSubTaskRecords(taskId, status))
        navController.navigate("published_subtasks/$taskId/$status")
    }
}
