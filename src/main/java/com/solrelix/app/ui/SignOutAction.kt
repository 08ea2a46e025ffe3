/*
 * Returns a handler that dispatches SignOut, then navigates to the "auth" route.
 */
package com.solrelix.app.ui

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

@Suppress("FunctionName")
internal fun SignOutAction(
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): () -> Unit = {
    onAction(MainAction.SignOut)
    navController.navigate("auth") {
        // Pops everything up to and including the start destination, so Back cannot return to
        // signed-in screens; launchSingleTop avoids stacking a second auth screen.
        popUpTo(navController.graph.findStartDestination().id) { inclusive = true }
        launchSingleTop = true
    }
}
