/*
 * Opens the task_search route; launchSingleTop stops a duplicate being stacked when that route is
 * already on top.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

class TaskSearchNavigator(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("task_search") {
            launchSingleTop = true
        }
    }
}
