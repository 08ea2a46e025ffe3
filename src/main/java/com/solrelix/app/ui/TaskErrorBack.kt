/*
 * Callable back action; invoking it pops the navigation back stack once.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

private class TaskErrorBack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
