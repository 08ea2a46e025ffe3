package com.solrelix.app.ui

import androidx.navigation.NavHostController

private class PublishedTaskDetailHandler(
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController
) : (Int) -> Unit {
    /**
     * Dispatches the load first, so fetching starts before the detail route opens.
     */
    override fun invoke(taskId: Int) {
        onAction(MainAction.LoadPublishedTaskDetail(taskId))
        navController.navigate("published_detail/$taskId")
    }
}
