/*
 * Renders the screen where a claimant writes up and submits one claimed sub-task. The entry
 * composable looks up the order, text draft and uploaded attachments for `subTaskId` in
 * `MainUiState`. Every edit, image pick, removal and submit goes back out through callbacks tagged
 * with that same id, so the state holder owns all the data and this code only reads it. Picked
 * images leave as URI strings through `onUploadAttachments` and only come back through state as
 * attachments. If no order matches, a titled placeholder card is shown instead of the summary and
 * editor.
 */
package com.solrelix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solrelix.app.data.model.ClaimedSubTaskSummary
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.UploadedTaskImage
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyTextField
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.components.MultiImageUploadBox
import com.solrelix.app.ui.components.SectionCard
import com.solrelix.app.ui.components.absoluteMediaUrl
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Ink
import com.solrelix.app.ui.theme.brandPrimarySoft
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.PriceAccent
import com.solrelix.app.ui.theme.PriceRed
import com.solrelix.app.ui.theme.surfaceMuted
import java.util.Locale

@Composable
fun SubmitSubTaskScreen(
    state: MainUiState,
    subTaskId: Int,
    onBack: () -> Unit,
    onDraftChanged: (Int, String) -> Unit,
    onUploadAttachments: (Int, List<String>) -> Unit,
    onClearAttachment: (Int, String) -> Unit,
    onSubmit: (Int) -> Unit,
    onOpenTask: (Int) -> Unit
) {
    // Takes the first received order with a matching `subTaskId`. If none matches, the result is
    // null and the body switches to the placeholder card.
    val order = state.receivedOrders.firstOrNull { it.subTaskId == subTaskId }
    // Missing map entries become an empty string and an empty list, so a sub-task with no saved
    // draft or uploads still renders an empty editor.
    val draft = state.subTaskDrafts[subTaskId].orEmpty()
    val attachments = state.subTaskAttachmentDrafts[subTaskId].orEmpty()
    // The limit of 6 matches maxImages in the upload box. Cancelling the picker returns an empty
    // list, which is ignored so no empty upload is started. URIs are passed on as strings.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(6)) { uris: List<Uri> ->
        if (uris.isNotEmpty()) onUploadAttachments(subTaskId, uris.map { it.toString() })
    }

    Scaffold(
        topBar = { SubmitSubTaskTopBar(onBack = onBack) },
        containerColor = surfaceMuted
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(innerPadding)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The placeholder card is given an empty content block, so only its title is drawn.
            if (order == null) {
                SectionCard(title = "未找到子任务") {}
            } else {
                // Tapping the summary opens the parent task by `taskId`, not by the sub-task id
                // this screen is keyed on.
                TaskSummarySection(order = order, onClick = { onOpenTask(order.taskId) })
                // The image button launches the picker with `ImageOnly`, so only images can be
                // chosen through it. Uploading and submitting are tracked by single shared flags
                // in state, not per sub-task.
                SubmissionEditorSection(
                    order = order,
                    draft = draft,
                    attachments = attachments,
                    isUploading = state.isUploadingSubTaskAttachment,
                    isSubmitting = state.isSubmittingSubTask,
                    onDraftChanged = { onDraftChanged(subTaskId, it) },
                    onPickImage = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    onClearImage = { onClearAttachment(subTaskId, it) },
                    onSubmit = { onSubmit(subTaskId) }
                )
            }
        }
    }
}

@Composable
private fun SubmitSubTaskTopBar(onBack: () -> Unit) {
    BountyTopBar(title = "提交子任务", onBack = onBack)
}

@Composable
private fun TaskSummarySection(
    order: ClaimedSubTaskSummary,
    onClick: () -> Unit
) {
    // The clickable modifier is applied to the whole card, so a tap anywhere in the summary
    // triggers `onClick`.
    SectionCard(
        title = "任务摘要",
        modifier = Modifier.clickable(onClick = onClick)
    ) {
        PublisherSummaryRow(
            nickname = order.publisherNickname,
            avatarUrl = order.publisherAvatarUrl
        )
        Text(
            text = order.taskTitle,
            style = Heading.cardTitle,
            color = ink,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // A blank or whitespace-only description is replaced with a fixed placeholder text. Both
        // texts are clipped with an ellipsis at their line limits.
        Text(
            text = order.taskDescription.ifBlank { "暂无任务简介" },
            style = MaterialTheme.typography.bodyLarge,
            color = ink,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis
        )
        // The reward is formatted by `toCurrency` and the deadline by `shortDateTime`, both
        // defined at the end of this file.
        SummaryInfoRow(label = "奖励", value = order.rewardAmount.toCurrency(), valueColor = PriceAccent)
        SummaryInfoRow(label = "提交截止", value = order.deadlineAt.shortDateTime(), valueColor = PriceRed)
        // The requirement heading and its text appear only when the requirement has non-whitespace
        // content.
        if (order.submitRequirement.isNotBlank()) {
            Text("提交要求", style = Heading.section, color = Ink)
            Text(
                text = order.submitRequirement,
                style = MaterialTheme.typography.bodyMedium,
                color = mist
            )
        }
    }
}

@Composable
private fun PublisherSummaryRow(
    nickname: String,
    avatarUrl: String?
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 40dp circle shows the avatar image when a non-blank URL exists, and otherwise one
        // letter.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(brandPrimarySoft),
            contentAlignment = Alignment.Center
        ) {
            // The URL is passed through `absoluteMediaUrl` before loading. The image is cropped to
            // fill the circle and has no content description.
            if (!avatarUrl.isNullOrBlank()) {
                AsyncImage(
                    model = absoluteMediaUrl(avatarUrl),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // A blank nickname falls back to a placeholder character before `take(1)`. For a
                // nickname "Alice", the circle shows "A".
                Text(
                    text = nickname.ifBlank { "匿" }.take(1),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = ink
                )
            }
        }
        // A blank nickname is shown as a fixed anonymous label. The name is kept to one line with
        // an ellipsis.
        Text(
            text = nickname.ifBlank { "匿名发布" },
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun SummaryInfoRow(
    label: String,
    value: String,
    valueColor: Color
) {
    // `SpaceBetween` places the muted label at the left edge and the coloured value at the right
    // edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = mist
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = valueColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun SubmissionEditorSection(
    order: ClaimedSubTaskSummary,
    draft: String,
    attachments: List<UploadedTaskImage>,
    isUploading: Boolean,
    isSubmitting: Boolean,
    onDraftChanged: (String) -> Unit,
    onPickImage: () -> Unit,
    onClearImage: (String) -> Unit,
    onSubmit: () -> Unit
) {
    // The button is enabled only when all four conditions hold. The status must be exactly
    // "pending_submit", the draft must contain non-whitespace text, and no upload or submit may be
    // running. For example, a draft of three spaces trims to empty and keeps the button disabled.
    // Attachments are not required.
    val canSubmit = order.subTaskStatus == "pending_submit" &&
            draft.trim().isNotEmpty() &&
            !isUploading &&
            !isSubmitting
    SectionCard("提交材料") {
        BountyTextField(
            value = draft,
            onValueChange = onDraftChanged,
            modifier = Modifier.fillMaxWidth(),
            label = "完成描述：说明你完成了什么、关键步骤和需要关注的信息",
            minLines = 5
        )
        // Removal hands back a `String` for the chosen image, which the screen forwards with the
        // sub-task id to `onClearAttachment`.
        MultiImageUploadBox(
            title = "提交图片",
            hint = "可多选",
            images = attachments,
            maxImages = 6,
            isUploading = isUploading,
            onPick = onPickImage,
            onRemove = onClearImage
        )
        BountyButton(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit
        ) {
            // While submitting, a small spinner replaces the label. `canSubmit` is false during
            // that time, so the button cannot be pressed again.
            if (isSubmitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.background
                )
            } else {
                Text("提交成果")
            }
        }
    }
}

/**
 * `Locale.US` keeps a dot as the decimal separator whatever the device locale. Two decimals are
 * always shown, so 12.5 becomes "¥12.50" and 3.456 rounds to "¥3.46".
 */
private fun Double.toCurrency(): String = String.format(Locale.US, "¥%.2f", this)

/**
 * Every "T" becomes a space, everything from the first dot on is dropped, and at most the first 16
 * characters are kept. For an ISO-style timestamp with seconds and milliseconds, this leaves the
 * date plus hours and minutes. A blank result becomes "--".
 */
private fun String.shortDateTime(): String = replace("T", " ").substringBefore(".").take(16).ifBlank { "--" }
