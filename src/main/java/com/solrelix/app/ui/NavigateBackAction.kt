/*
 * No-argument callback that pops the current destination off the given controller's back stack and
 * ignores the result.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

class NavigateBackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
