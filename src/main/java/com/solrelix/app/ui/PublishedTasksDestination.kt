package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.PublishedTasksScreen

/**
 * Destination for the published-tasks route. Screen data comes from the constructor's state, not
 * from the back stack entry.
 */
private class PublishedTasksDestination(
    private val state: MainUiState,
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on onAction, so the same callback instance reaches the screen until onAction
        // changes.
        val onStatusSelected = remember(onAction) { PublishedTasksCallback1(onAction) }
        // Built fresh on every composition; onRecordDetail, onTaskDetail and onSubTasks below are
        // also not remembered.
        val onBack = PublishedTasksNavigateBack(navController = navController)
        val onRecordStatusSelected = remember(onAction) { PublishedTasksCallback3(onAction) }
        val onRecordPageChanged = remember(onAction) { PublishedTasksCallback4(onAction) }
        val onRecordDetail = PublishedTasksCallback5(
            onAction = onAction,
            navController = navController
        )
        val onTaskDetail = PublishedTasksCallback6(
            onAction = onAction,
            navController = navController
        )
        val onSubTasks = PublishedTasksCallback7(
            onAction = onAction,
            navController = navController
        )
        // The task id goes into the action unchanged; any confirmation must happen before this is
        // called.
        val onCloseTask = remember(onAction) { { id: Int -> onAction(MainAction.ClosePublisherTask(id)) } }
        val onCancelPendingPayment = remember(onAction) { { id: Int -> onAction(MainAction.CancelPendingPaymentTask(id)) } }
        val onPay = remember(onAction) { PublishedTasksCallback10(onAction) }
        val onRefund = remember(onAction) { PublishedTasksCallback11(onAction) }
        val onDeleteTask = remember(onAction) { PublishedTasksCallback12(onAction) }
        val onLoadMoreLedgers = remember(onAction) { PublishedTasksCallback13(onAction) }
        val onLedgerPageChanged = remember(onAction) { PublishedTasksCallback14(onAction) }
        val onLedgerFilterSelected = remember(onAction) { PublishedTasksCallback15(onAction) }
        PublishedTasksScreen(
            state = state,
            onStatusSelected = onStatusSelected,
            onBack = onBack,
            onRecordStatusSelected = onRecordStatusSelected,
            onRecordPageChanged = onRecordPageChanged,
            onRecordDetail = onRecordDetail,
            onTaskDetail = onTaskDetail,
            onSubTasks = onSubTasks,
            onCloseTask = onCloseTask,
            onCancelPendingPayment = onCancelPendingPayment,
            onPay = onPay,
            onRefund = onRefund,
            onDeleteTask = onDeleteTask,
            onLoadMoreLedgers = onLoadMoreLedgers,
            onLedgerPageChanged = onLedgerPageChanged,
            onLedgerFilterSelected = onLedgerFilterSelected,
        )
    }
}
