/*
 * Pops the navigation back stack when invoked; its Boolean result is ignored.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

internal class SubTaskPopBackStackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
