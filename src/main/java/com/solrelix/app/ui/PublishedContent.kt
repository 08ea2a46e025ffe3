package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.PublishedTasksScreen

/**
 * Content of the published-tasks route. Screen data comes from the given state, not from the back
 * stack entry.
 */
@Suppress("FunctionName")
internal fun PublishedContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    // Keyed on onAction, so the same callback instance reaches the screen until onAction
    // changes.
    val onStatusSelected = remember(onAction) { PublishedTabChangedHandler(onAction) }
    // Built fresh on every composition; onOpenUser, onTaskDetail and onSubTasks below are
    // also not remembered.
    val onOpenSearch = NavigateToPublishedSearch(navController = navController)
    val onRefresh = remember(onAction) { RefreshPublishedTasksHandler(onAction) }
    val onLoadMore = remember(onAction) { LoadMorePublishedTasksHandler(onAction) }
    val onOpenUser = OpenUserProfileAction(
        onAction = onAction,
        navController = navController
    )
    val onTaskDetail = PublishedTaskDetailHandler(
        onAction = onAction,
        navController = navController
    )
    val onSubTasks = PublishedSubTasksHandler(
        onAction = onAction,
        navController = navController
    )
    // The task id goes into the action unchanged; any confirmation must happen before this is
    // called.
    val onCloseTask = remember(onAction) { { id: Int -> onAction(MainAction.ClosePublisherTask(id)) } }
    val onCancelPendingPayment = remember(onAction) { { id: Int -> onAction(MainAction.CancelPendingPaymentTask(id)) } }
    val onPay = remember(onAction) { PayPublisherTaskHandler(onAction) }
    val onRefund = remember(onAction) { RefundPublisherTaskHandler(onAction) }
    val onDeleteTask = remember(onAction) { DeletePublishedTaskHandler(onAction) }
    val onApproveSubTask = remember(onAction) { ApproveSubTaskHandler(onAction) }
    val onRejectSubTask = remember(onAction) { RejectSubTaskHandler(onAction) }
    val onReviewRemarkChanged = remember(onAction) { ReviewRemarkChangedHandler(onAction) }
    PublishedTasksScreen(
        state = state,
        onStatusSelected = onStatusSelected,
        onOpenSearch = onOpenSearch,
        onRefresh = onRefresh,
        onLoadMore = onLoadMore,
        onOpenUser = onOpenUser,
        onTaskDetail = onTaskDetail,
        onSubTasks = onSubTasks,
        onCloseTask = onCloseTask,
        onCancelPendingPayment = onCancelPendingPayment,
        onPay = onPay,
        onRefund = onRefund,
        onDeleteTask = onDeleteTask,
        onApproveSubTask = onApproveSubTask,
        onRejectSubTask = onRejectSubTask,
        onReviewRemarkChanged = onReviewRemarkChanged,
    )
}
