/*
 * Returns to the previous destination by popping the navigation back stack whenever this callable
 * runs.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

internal class ChangePasswordBackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override operator fun invoke() {
        navController.popBackStack()
    }
}
