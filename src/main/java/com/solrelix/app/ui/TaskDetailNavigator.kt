/*
 * Given a task id, first dispatches LoadTaskDetail, then navigates to the route built from that
 * id, so 7 opens detail/7.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

class TaskDetailNavigator(
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController,
) : (Int) -> Unit {
    override fun invoke(taskId: Int) {
        onAction(MainAction.LoadTaskDetail(taskId))
        navController.navigate("detail/$taskId")
    }
}
