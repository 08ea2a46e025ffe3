/*
 * Navigates to the "auth" route with ChangePasswordNavOptions, which clears the back stack through
 * the graph's start destination first.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

internal class ChangePasswordDoneAction(
    private val navController: NavHostController,
) : () -> Unit {
    override operator fun invoke() {
        navController.navigate("auth", ChangePasswordNavOptions(navController)::invoke)
    }
}
