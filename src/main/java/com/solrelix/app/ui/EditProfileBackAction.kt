/*
 * Callable that pops the navigation back stack once per invocation, showing the previous
 * destination again.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

internal class EditProfileBackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override operator fun invoke() {
        navController.popBackStack()
    }
}
