/*
 * Navigates to a route built from the id, so 7 gives submit_subtask/7.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

class SubmitSubTaskNavigation(private val navController: NavHostController) : (Int) -> Unit {
    override fun invoke(subTaskId: Int) {
        navController.navigate("submit_subtask/$subTaskId")
    }
}
