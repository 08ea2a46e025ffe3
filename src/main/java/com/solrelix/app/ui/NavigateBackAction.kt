package com.solrelix.app.ui

import androidx.navigation.NavHostController

/**
 * The Boolean telling whether anything was popped is discarded here.
 */
internal class NavigateBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
