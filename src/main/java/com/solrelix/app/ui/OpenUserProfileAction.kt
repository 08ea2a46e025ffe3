/*
 * Callback taking a user id that dispatches LoadUserProfile for that id, then navigates to its
 * user route.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

internal class OpenUserProfileAction(
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController,
) : (Int) -> Unit {
    override fun invoke(userId: Int) {
        onAction(MainAction.LoadUserProfile(userId))
        // Id 7 gives the route user/7.
        navController.navigate("user/$userId")
    }
}
