/*
 * Navigates instead of dispatching an action, with the subtask id in the route path: 42 gives
 * submit_subtask/42.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

class SubmitSubTaskAction(
    private val navController: NavHostController,
) : (Int) -> Unit {
    override fun invoke(subTaskId: Int) {
        navController.navigate("submit_subtask/$subTaskId")
    }
}
