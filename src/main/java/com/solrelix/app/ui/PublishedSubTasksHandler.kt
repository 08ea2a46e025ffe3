/*
 * Opens a published task's sub-task list: two load actions go to the callback first, then
 * navigation uses a route carrying both the id and the status.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

internal class PublishedSubTasksHandler(
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController
) : (Int, String) -> Unit {
    override fun invoke(taskId: Int, status: String) {
        // Both actions are dispatched before navigate, so the requests have been issued by the
        // time the destination is shown.
        onAction(MainAction.LoadPublishedTaskDetail(taskId))
        onAction(MainAction.LoadPublisherSubTaskRecords(taskId, status))
        navController.navigate("published_subtasks/$taskId/$status")
    }
}
