/*
 * Navigates to orders_search, and launchSingleTop prevents a second copy when that route is
 * already on top.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

class OrdersSearchNavigation(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("orders_search") { launchSingleTop = true }
    }
}
