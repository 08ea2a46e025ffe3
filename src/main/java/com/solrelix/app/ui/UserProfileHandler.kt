/*
 * Requests a user's profile through the callback, then navigates to that user's route; as a
 * private top-level class, it is visible only inside this file.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

private class UserProfileHandler(
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController
) : (Int) -> Unit {
    override fun invoke(userId: Int) {
        onAction(MainAction.LoadUserProfile(userId))
        navController.navigate("user/$userId")
    }
}
