/*
 * Each call pops the back stack, discarding popBackStack's Boolean result so invoke returns Unit.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

internal class PopBackCallback(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() { navController.popBackStack() }
}
