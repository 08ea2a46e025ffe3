package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solrelix.app.ui.screens.OrdersSearchScreen

/**
 * Returns the content lambda for the received-orders search. Dispatch-only callbacks are
 * remembered per onAction; callbacks that navigate are rebuilt on every composition. Opening a
 * task loads its detail and pushes "detail/$taskId" on top of the search, so Back returns to it.
 */
internal fun OrdersSearchContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    OrdersSearchScreen(
        state = state,
        onBack = NavigateBackAction(navController),
        onKeywordChanged = remember(onAction) { OrdersSearchChangedAction(onAction) },
        onSubmit = remember(onAction) { SubmitOrdersSearchAction(onAction) },
        onClear = remember(onAction) { ClearOrdersSearchAction(onAction) },
        onLoadMore = remember(onAction) { LoadMoreOrdersSearchAction(onAction) },
        onOpenTask = OpenTaskDetailAction(onAction, navController),
        onOpenSubmit = SubmitSubTaskAction(navController),
        onCancelSubTask = remember(onAction) { CancelSubTaskAction(onAction) },
        onConfirmReject = remember(onAction) { ConfirmRejectAction(onAction) },
        onAppealReject = remember(onAction) { AppealRejectAction(onAction) }
    )
}
