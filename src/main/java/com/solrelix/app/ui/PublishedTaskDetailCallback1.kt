package com.solrelix.app.ui

import androidx.navigation.NavHostController

internal class PublishedTaskDetailCallback1(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // Pops one entry and ignores the Boolean that popBackStack returns.
        navController.popBackStack()
    }
}
