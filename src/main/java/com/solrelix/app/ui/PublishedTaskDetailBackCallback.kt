/*
 * Callback object that pops one entry off the navigation back stack.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

internal class PublishedTaskDetailBackCallback(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
