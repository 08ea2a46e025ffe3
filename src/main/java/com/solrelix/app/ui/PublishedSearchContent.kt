package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.PublishedSearchScreen

/**
 * Content of the published-task search route: renders the search screen from the given state and
 * callbacks.
 */
@Suppress("FunctionName")
internal fun PublishedSearchContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    // remember(onAction) keeps one wrapper instance across recompositions until onAction
    // changes, so those callbacks stay the same object between frames.
    PublishedSearchScreen(
        state = state,
        onBack = NavigateBackAction(navController = navController),
        onKeywordChanged = remember(onAction) { PublishedSearchChangedHandler(onAction = onAction) },
        onSubmit = remember(onAction) { SubmitPublishedSearchHandler(onAction = onAction) },
        onClear = remember(onAction) { ClearPublishedSearchHandler(onAction = onAction) },
        onLoadMore = remember(onAction) { LoadMorePublishedSearchHandler(onAction = onAction) },
        onOpenTask = PublishedTaskDetailHandler(onAction = onAction, navController = navController),
        onOpenSubTaskRecords = PublishedSubTasksHandler(onAction = onAction, navController = navController),
        onClosePublisherTask = remember(onAction) {
            { taskId: Int -> onAction(MainAction.ClosePublisherTask(taskId)) }
        },
        onCancelPendingPaymentTask = remember(onAction) {
            { taskId: Int -> onAction(MainAction.CancelPendingPaymentTask(taskId)) }
        },
        onPayTask = remember(onAction) { PayPublisherTaskHandler(onAction = onAction) },
        onRefundTask = remember(onAction) { RefundPublisherTaskHandler(onAction = onAction) },
        onDeleteTask = remember(onAction) { DeletePublishedTaskHandler(onAction = onAction) },
    )
}
