package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.SubmitSubTaskScreen

/**
 * Builds the sub-task submission route from shared state, dispatching actions and navigating
 * through navController.
 */
internal class SubmitSubTaskDestination(
    private val state: MainUiState,
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) = with(animatedScope) {
        // A missing or non-numeric route argument falls back to 0
        val subTaskId = backStackEntry.arguments?.getString("subTaskId")?.toIntOrNull() ?: 0
        // Attachment, file and clear callbacks are remembered per onAction, so recomposition
        // reuses them while onAction is unchanged. onSubmit and onOpenTaskDetail are rebuilt on
        // each composition. Both dispatch their action before touching the back stack or
        // navigating.
        SubmitSubTaskScreen(
            state = state,
            subTaskId = subTaskId,
            onBack = SubTaskBackAction(navController),
            onAttachmentAction = remember(onAction) { SubTaskAttachmentAction(onAction) },
            onFileAction = remember(onAction) { SubTaskFileAction(onAction) },
            onClearAttachment = remember(onAction) {
                { id: Int, url: String -> onAction(MainAction.ClearSubTaskAttachment(id, url)) }
            },
            onSubmit = { id: Int ->
                onAction(MainAction.SubmitSubTask(id))
                navController.popBackStack()
            },
            onOpenTaskDetail = { taskId: Int ->
                onAction(MainAction.LoadTaskDetail(taskId))
                navController.navigate("detail/$taskId")
            },
        )
    }
}
