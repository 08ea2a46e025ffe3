/*
 * Opens the published search screen through the given navigation controller.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

internal class NavigateToPublishedSearch(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // With launchSingleTop, repeated calls do not stack a second copy when published_search is
        // already on top.
        navController.navigate("published_search") { launchSingleTop = true }
    }
}
