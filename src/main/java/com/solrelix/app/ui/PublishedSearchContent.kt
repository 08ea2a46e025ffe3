package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.PublishedSearchScreen

/**
 * Takes the animation scope and back stack entry of a navigation destination and renders the
 * search screen from the held state and callbacks.
 */
class PublishedSearchContent(
    private val state: MainUiState,
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // remember(onAction) keeps one wrapper instance across recompositions until onAction
        // changes, so those callbacks stay the same object between frames.
        PublishedSearchScreen(
            state = state,
            onBack = NavigateBackAction(navController = navController),
            onOrdersSearchChanged = remember(onAction) { OrdersSearchChangedAction(onAction = onAction) },
            onSubmitOrdersSearch = remember(onAction) { SubmitOrdersSearchAction(onAction = onAction) },
            onClearOrdersSearch = remember(onAction) { ClearOrdersSearchAction(onAction = onAction) },
            onLoadMoreOrdersSearch = remember(onAction) { LoadMoreOrdersSearchAction(onAction = onAction) },
            onOpenTask = OpenTaskDetailAction(onAction = onAction, navController = navController),
            onOpenSubtask = AppealSubTaskAction(onAction = onAction, navController = navController),
            onClosePublisherTask = remember(onAction) {
                { taskId: Int -> onAction(MainAction.ClosePublisherTask(taskId)) }
            },
            onCancelPendingPaymentTask = remember(onAction) {
                { taskId: Int -> onAction(MainAction.CancelPendingPaymentTask(taskId)) }
            },
            onAppealReject = remember(onAction) { AppealRejectAction(onAction = onAction) },
            onApproveSubTask = remember(onAction) { ApproveSubTaskAction(onAction = onAction) },
            onDismissSubtaskStatusMessage = remember(onAction) { DismissSubTaskAction(onAction = onAction) },
        )
    }
}
