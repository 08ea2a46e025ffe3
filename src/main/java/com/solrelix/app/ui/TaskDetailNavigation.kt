/*
 * Opens a task's detail by first dispatching MainAction.LoadTaskDetail, then navigating to
 * detail/{taskId}, so 5 gives detail/5.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

class TaskDetailNavigation(
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController
) : (Int) -> Unit {
    override fun invoke(taskId: Int) {
        onAction(MainAction.LoadTaskDetail(taskId))
        navController.navigate("detail/$taskId")
    }
}
