/*
 * Returns a handler that asks for favorites to load, then navigates to the "favorites" route.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

@Suppress("FunctionName")
internal fun FavoritesAction(
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): () -> Unit = {
    onAction(MainAction.LoadFavorites)
    navController.navigate("favorites")
}
