package com.solrelix.app.ui

import androidx.navigation.NavHostController

internal class OpenTaskDetailAction(
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController,
) : (Int) -> Unit {
    /**
     * Requests the detail load first, then navigates to detail/{taskId}.
     */
    override fun invoke(taskId: Int) {
        onAction(MainAction.LoadTaskDetail(taskId))
        navController.navigate("detail/$taskId")
    }
}
