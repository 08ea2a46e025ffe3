/*
 * Returns a handler that dispatches StartEditProfile, then navigates to the "profile_edit" route.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

@Suppress("FunctionName")
internal fun StartEditProfileAction(
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): () -> Unit = {
    onAction(MainAction.StartEditProfile)
    navController.navigate("profile_edit")
}
