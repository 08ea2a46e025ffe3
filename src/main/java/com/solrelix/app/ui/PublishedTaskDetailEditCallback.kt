/*
 * Callback that sends StartEditPublishedTask for a task id, then navigates to
 * published_edit/{taskId}.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

internal class PublishedTaskDetailEditCallback(
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController
) : (Int) -> Unit {
    override fun invoke(taskId: Int) {
        onAction(MainAction.StartEditPublishedTask(taskId))
        // For example, id 42 opens published_edit/42.
        navController.navigate("published_edit/$taskId")
    }
}
