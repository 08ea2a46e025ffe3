/*
 * Wraps the navigation controller as a no-argument function that pops its back stack, discarding
 * the result.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

private class PublishedTasksPopBack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
