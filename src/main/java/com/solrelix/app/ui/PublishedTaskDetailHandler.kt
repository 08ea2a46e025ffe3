/*
 * Opens a published task's detail screen: the detail load action is sent first, then navigation
 * goes to published_detail with the id.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

internal class PublishedTaskDetailHandler(
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController
) : (Int) -> Unit {
    override fun invoke(taskId: Int) {
        onAction(MainAction.LoadPublishedTaskDetail(taskId))
        // Without launchSingleTop, each call pushes a new entry, even for the same id.
        navController.navigate("published_detail/$taskId")
    }
}
