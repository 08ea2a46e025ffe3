package com.solrelix.app.ui

import androidx.navigation.NavHostController

private class SolreLixAppPublishedBack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // Pops one entry and ignores the Boolean that popBackStack returns.
        navController.popBackStack()
    }
}
