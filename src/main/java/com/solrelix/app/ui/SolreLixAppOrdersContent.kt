package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.OrdersScreen

/**
 * Returns the content lambda for a navigation destination. Callbacks that only dispatch are
 * remembered and keyed on onAction, so they stay the same across recompositions until onAction
 * changes. Callbacks that use navController are rebuilt on every composition. When an offer is
 * selected, its action is dispatched before the detail route is pushed.
 */
@Suppress("FunctionName")
internal fun SolreLixAppOrdersContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    OrdersScreen(
        state = state,
        stateTabChanged = remember(onAction) { { tabStatus: StandingOfferTabStatus? -> onAction(MainAction.StandingOfferTabSelected(tabStatus)) } },
        bountyStateFilterChanged = { -> navController.popBackStack() },
        retentionInfoDismissed = remember(onAction) { { -> onAction(MainAction.StandingOfferRetentionInfoDismissed) } },
        refresh = remember(onAction) { { -> onAction(MainAction.RefreshStandingOffers) } },
        standingOfferClicked = { standingOfferId: Int -> onAction(MainAction.SelectStandingOffer(standingOfferId)); navController.navigate("standing_offer/$standingOfferId") },
        standingOfferEditClicked = { standingOfferId: Int -> navController.navigate("standing_offer_edit/$standingOfferId") },
        preferredWinnerSelected = remember(onAction) { { winnerId: Int -> onAction(MainAction.SelectPreferredWinner(winnerId)) } },
        preferredWinnerRemoved = remember(onAction) { { standingOfferId: Int -> onAction(MainAction.RemovePreferredWinner(standingOfferId)) } },
        selectStandingOfferEditTarget = remember(onAction) { { standingOfferId: Int, taskId: Int -> onAction(MainAction.SelectStandingOfferEditTarget(standingOfferId, taskId)) } },
        createTask = remember(onAction) { { -> onAction(MainAction.StartCreateTask) } },
    )
}
