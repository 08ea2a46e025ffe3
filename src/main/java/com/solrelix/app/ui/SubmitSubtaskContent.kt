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
internal fun SubmitSubtaskContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    // A missing or non-numeric route argument falls back to 0
    val subTaskId = backStackEntry.arguments?.getString("subTaskId")?.toIntOrNull() ?: 0
    // Draft, upload and clear callbacks are remembered per onAction, so recomposition reuses them
    // while onAction is unchanged. onSubmit and onOpenTask are rebuilt on each composition. Both
    // dispatch their action before touching the back stack or navigating.
    SubmitSubTaskScreen(
        state = state,
        subTaskId = subTaskId,
        onBack = SubTaskPopBackStackAction(navController),
        onDraftChanged = remember(onAction) { SubTaskDraftChangedAction(onAction) },
        onUploadAttachments = remember(onAction) { UploadSubTaskAttachmentsAction(onAction) },
        onClearAttachment = remember(onAction) {
            { id: Int, url: String -> onAction(MainAction.ClearSubTaskAttachment(id, url)) }
        },
        onSubmit = { id: Int ->
            onAction(MainAction.SubmitSubTask(id))
            navController.popBackStack()
        },
        onOpenTask = { taskId: Int ->
            onAction(MainAction.LoadTaskDetail(taskId))
            navController.navigate("detail/$taskId")
        },
    )
}
