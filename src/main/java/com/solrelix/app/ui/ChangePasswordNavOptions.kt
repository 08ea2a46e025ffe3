/*
 * Builds navigation options that pop the back stack down to the graph's start destination and
 * launch the target single-top.
 */
package com.solrelix.app.ui

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

internal class ChangePasswordNavOptions(
    private val navController: NavHostController,
) : (NavOptionsBuilder) -> Unit {
    override operator fun invoke(navigate: NavOptionsBuilder) {
        // Because the pop is inclusive, the start destination is removed as well, so the new
        // destination sits alone on the stack.
        navigate.popUpTo(navController.graph.findStartDestination().id, PopUpToInclusive::invoke)
        navigate.launchSingleTop = true
    }
}
