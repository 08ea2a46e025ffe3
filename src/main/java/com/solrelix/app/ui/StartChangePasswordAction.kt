/*
 * Returns a handler that dispatches StartChangePassword, then navigates to the "change_password"
 * route.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

@Suppress("FunctionName")
internal fun StartChangePasswordAction(
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): () -> Unit = {
    onAction(MainAction.StartChangePassword)
    navController.navigate("change_password")
}
