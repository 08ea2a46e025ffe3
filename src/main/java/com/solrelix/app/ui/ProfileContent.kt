/*
 * Builds the content lambda for the profile destination, which hands MainUiState to ProfileScreen
 * and wires each profile entry to its handler. The state is the one captured when the lambda was
 * built, so showing a newer MainUiState needs a new lambda. Some handlers get only onAction, some
 * only navController, and some both.
 */
package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.ProfileScreen

/**
 * The wallet, followers, following and feedback handlers get only navController. The profile
 * editor, password, favorites, about and sign-out handlers get both onAction and navController.
 */
@Suppress("FunctionName")
internal fun ProfileContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val onOpenSupportContacts = remember(onAction) { OpenSupportContactsAction(onAction) }
    val onDismissSupportContacts = remember(onAction) { DismissSupportContactsAction(onAction) }
    // Only these two callbacks are remembered. The others also use navController and are rebuilt
    // on every recomposition, so ProfileScreen gets new instances each time.
    ProfileScreen(
        state = state,
        onOpenProfileEditor = StartEditProfileAction(onAction = onAction, navController = navController),
        onChangePassword = StartChangePasswordAction(onAction = onAction, navController = navController),
        onOpenWallet = WalletDetailAction(navController = navController),
        onOpenFavorites = FavoritesAction(onAction = onAction, navController = navController),
        onOpenFollowers = RelationsFollowersAction(navController = navController),
        onOpenFollowing = RelationsFollowingAction(navController = navController),
        onOpenFeedback = FeedbackAction(navController = navController),
        onOpenAbout = AboutAction(onAction = onAction, navController = navController),
        onOpenSupportContacts = onOpenSupportContacts,
        onDismissSupportContacts = onDismissSupportContacts,
        onLogout = SignOutAction(onAction = onAction, navController = navController),
    )
}
