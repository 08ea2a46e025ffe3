/*
 * Declares the app's navigation destinations by turning one set of shared inputs into a route
 * table. AppNavGraph is itself a function of NavGraphBuilder, so it can be handed wherever a
 * graph-building lambda is expected, and calling it registers every route on the given builder.
 * Each destination gets the same MainUiState, the onAction dispatcher and, nearly always, the
 * NavHostController, so screens read shared state, report user intents as MainAction values and
 * move between routes themselves. Only the about destination also gets the update install state
 * and installer.
 */
package com.solrelix.app.ui

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.solrelix.app.update.AppUpdateInstallState
import com.solrelix.app.update.AppUpdateInstaller
import com.solrelix.app.ui.screens.EditPublishedTaskScreen
import com.solrelix.app.ui.screens.PublishedTaskDetailScreen

/**
 * Keeps its inputs in private vals, so every content object created in invoke captures the exact
 * instances passed to this constructor.
 */
internal class AppNavGraph(
    private val state: MainUiState,
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController,
    private val updateInstallState: MutableState<AppUpdateInstallState>,
    private val updateInstaller: AppUpdateInstaller
) : (NavGraphBuilder) -> Unit {
    /**
     * Registers destinations one after another on builder. Route strings with braces declare path
     * arguments such as taskId, which the navigation library fills from the path when navigating.
     * Content objects are built here, once per call of invoke, not once per visit to a route.
     */
    override fun invoke(builder: NavGraphBuilder) {
        // The auth route gets no navController, so AuthContent can only respond through onAction.
        builder.composable(
            "auth",
            content = AuthContent(
                state = state,
                onAction = onAction
            )
        )
        builder.composable(
            route = MainTab.Square.route,
            content = SquareContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
        builder.composable(
            "task_search",
            content = TaskSearchContent(
                onAction = onAction,
                state = state,
                navController = navController
            )
        )
        builder.composable(
            route = MainTab.Published.route,
            content = PublishedContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
        builder.composable(
            "published_search",
            content = PublishedSearchContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
        builder.composable(
            "orders_search",
            content = OrdersSearchContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
        builder.composable(
            route = MainTab.Publish.route,
            content = PublishContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
        // Built inline rather than through a content object, so each callback gets only what it
        // needs. The close, cancel-payment, pay and refund callbacks get onAction only. Back gets
        // navController only, edit gets both, and view-subtasks also gets state.
        builder.composable("published_detail/{taskId}") {
            PublishedTaskDetailScreen(
                state = state,
                onBack = PublishedTaskDetailBackCallback(navController),
                onEdit = PublishedTaskDetailEditCallback(onAction, navController),
                onCloseTask = PublishedTaskDetailCloseCallback(onAction),
                onCancelPendingPayment = PublishedTaskDetailCancelPaymentCallback(onAction),
                onPay = PublishedTaskDetailPayCallback(onAction),
                onRefund = PublishedTaskDetailRefundCallback(onAction),
                onViewSubtasks = PublishedTaskDetailViewSubtasksCallback(state, onAction, navController),
            )
        }
        // The edit route reads its task id itself, so it can both trigger loading and pass the id
        // to the screen.
        builder.composable("published_edit/{taskId}") {
            // The taskId path segment arrives as a string. A missing argument or non-numeric text
            // falls back to 0, so published_edit/42 yields 42 and published_edit/abc yields 0,
            // which is then dispatched and shown like any other id.
            val taskId = it.arguments?.getString("taskId")?.toIntOrNull() ?: 0
            // Load the task into the edit form whenever the edited task changes
            LaunchedEffect(taskId) {
                // The effect also runs on first composition. It does not run again when a
                // recomposition keeps the same id, and it is cancelled when the destination leaves
                // composition.
                onAction(MainAction.StartEditPublishedTask(taskId))
            }
            // Back pops the back stack directly, returning to whichever route opened the editor,
            // without dispatching any action.
            EditPublishedTaskScreen(
                state = state,
                taskId = taskId,
                onAction = onAction,
                onBack = { navController.popBackStack() })
        }
        // Declares two path arguments, taskId and status, so a navigate call must supply both
        // segments for this route to match.
        builder.composable(
            "published_subtasks/{taskId}/{status}",
            content = PublishedSubtasksContent(
                state = state,
                navController = navController,
                onAction = onAction
            )
        )
        builder.composable(
            route = MainTab.Orders.route,
            content = OrdersContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
        builder.composable(
            route = MainTab.Profile.route,
            content = ProfileContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
        builder.composable(
            "favorites",
            content = FavoritesContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
        builder.composable(
            "wallet_detail",
            content = WalletDetailContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
        builder.composable(
            "wallet_bills",
            content = WalletBillsContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
        builder.composable(
            "feedback",
            content = FeedbackContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
        // This is the only destination given updateInstallState and updateInstaller, and it gets
        // no onAction, so update install progress travels through that MutableState rather than
        // through MainAction.
        builder.composable(
            "about",
            content = AboutContent(
                state = state,
                updateInstallState = updateInstallState,
                updateInstaller = updateInstaller,
                navController = navController
            )
        )
        builder.composable(
            "change_password",
            content = ChangePasswordContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
        builder.composable(
            "profile_edit",
            content = ProfileEditContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
        // detail/{taskId} is separate from published_detail/{taskId}; the two share an argument
        // name but match different path prefixes.
        builder.composable(
            "detail/{taskId}",
            content = TaskDetailContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
        builder.composable(
            "user/{userId}",
            content = UserContent(
                onAction = onAction,
                state = state,
                navController = navController
            )
        )
        // Both userId and type segments must be present in the path for this route to match.
        builder.composable(
            "relations/{userId}/{type}",
            content = RelationsContent(
                onAction = onAction,
                state = state,
                navController = navController
            )
        )
        // Keyed by subTaskId rather than taskId, so navigating here needs the subtask's own id.
        builder.composable(
            "submit_subtask/{subTaskId}",
            content = SubmitSubtaskContent(
                state = state,
                onAction = onAction,
                navController = navController
            )
        )
    }
}
