package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solrelix.app.ui.MainAction
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.components.LoadingFeedback
import com.solrelix.app.ui.components.TaskEditorFloatingAction
import com.solrelix.app.ui.theme.surfaceMuted

/**
 * Edits a published task in the publish form: text, deadlines, steps and images can change, unit
 * price and count are shown read-only. Until the form holds this task a spinner is shown. Saving
 * sends SubmitEditPublishedTask and is disabled while an update or an upload runs. A successful
 * save ends the edit (the form no longer names this task), and the screen goes back.
 */
@Composable
fun EditPublishedTaskScreen(
    state: MainUiState,
    taskId: Int,
    onAction: (MainAction) -> Unit,
    onBack: () -> Unit,
) {
    val scrollState = rememberScrollState()
    val anchors = remember { FormFieldAnchors() }
    val isLoaded = state.editPublishedTaskId == taskId
    var wasLoaded by remember { mutableStateOf(false) }
    LaunchedEffect(isLoaded) {
        if (isLoaded) wasLoaded = true else if (wasLoaded) onBack()
    }
    Column(modifier = Modifier.fillMaxSize().background(surfaceMuted)) {
        BountyTopBar(title = "编辑任务", onBack = onBack)
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            if (!isLoaded) {
                LoadingFeedback(modifier = Modifier.align(Alignment.Center), label = "正在载入任务…")
            } else {
                TaskEditorForm(
                    form = state.editPublishedTaskForm,
                    errors = state.editPublishedTaskErrors,
                    isUploading = state.isUploadingTaskImage,
                    isEditingPublished = true,
                    scrollState = scrollState,
                    anchors = anchors,
                    onAction = onAction,
                )
                TaskEditorFloatingAction(
                    label = if (state.isUpdatingPublishedTask) "保存中…" else "保存修改",
                    enabled = !state.isUpdatingPublishedTask && !state.isUploadingTaskImage,
                    onClick = { onAction(MainAction.SubmitEditPublishedTask) },
                )
            }
        }
    }
}
