package com.solrelix.app.ui

import androidx.navigation.NavHostController

/**
 * Used as the back callback. The Boolean result of popBackStack is ignored.
 */
private class SubTaskPopBackStackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
