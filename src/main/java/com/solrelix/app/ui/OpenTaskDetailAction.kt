/*
 * Callback taking a task id that dispatches LoadTaskDetail for that id, then navigates to its
 * detail route.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

class OpenTaskDetailAction(
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController,
) : (Int) -> Unit {
    override fun invoke(taskId: Int) {
        onAction(MainAction.LoadTaskDetail(taskId))
        // Id 7 gives the route detail/7.
        navController.navigate("detail/$taskId")
    }
}
