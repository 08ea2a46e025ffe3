/*
 * Returns a handler that takes a user ID and navigates to that user's relations route with the
 * Followers segment.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

@Suppress("FunctionName")
internal fun RelationsFollowersAction(navController: NavHostController): (Int) -> Unit = { userId ->
    navController.navigate("relations/$userId/${UserRelationType.Followers.routeValue}")
}
