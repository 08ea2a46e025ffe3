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
 * changes. Callbacks that use navController are rebuilt on every composition. When a task is
 * opened, its detail load is dispatched before the detail route is pushed.
 */
@Suppress("FunctionName")
internal fun OrdersContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    OrdersScreen(
        state = state,
        onStatusChange = remember(onAction) { ReceivedOrderStatusChangedHandler(onAction) },
        onOpenSearch = OrdersSearchNavigation(navController),
        onRefresh = remember(onAction) { RefreshOrdersAction(onAction) },
        onLoadMore = remember(onAction) { LoadMoreOrdersAction(onAction) },
        onOpenTask = OpenTaskDetailAction(onAction, navController),
        onOpenSubmit = SubmitSubTaskAction(navController),
        onCancelSubTask = remember(onAction) { CancelSubTaskAction(onAction) },
        onConfirmReject = remember(onAction) { ConfirmRejectAction(onAction) },
        onAppealReject = remember(onAction) { AppealRejectAction(onAction) },
        onClearRejectAppealFeedback = remember(onAction) { ClearRejectAppealFeedbackHandler(onAction) },
    )
}
