/*
 * Returns a click handler that requests an app update check, then navigates to the "about" route.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

@Suppress("FunctionName")
internal fun AboutAction(
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): () -> Unit = {
    onAction(MainAction.CheckAppUpdate)
    navController.navigate("about")
}
