/*
 * Renders the detail page for the task held in MainUiState.selectedTask and hands every user
 * action back to the caller through id-based callbacks, so all state lives in the caller. Claimed
 * and favorite status come from membership in the state's id sets. A claim-success dialog appears
 * only when the pending feedback belongs to the displayed task. A Scaffold puts a favorite toggle
 * in the top bar and a claim bar at the bottom. Its scrolling body shows either a loading or
 * failure card, or a fixed stack of publisher, reward, description, steps, requirement and image
 * sections.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FactCheck
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.TaskDetail
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.hasIndependentTaskDescription
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.components.LoadingFeedback
import com.solrelix.app.ui.components.TaskDetailBodyText
import com.solrelix.app.ui.components.TaskDetailBottomBar
import com.solrelix.app.ui.components.TaskDetailCard
import com.solrelix.app.ui.components.TaskDetailImage
import com.solrelix.app.ui.components.TaskDetailImageSection
import com.solrelix.app.ui.components.TaskDetailMetaCell
import com.solrelix.app.ui.components.TaskDetailMetaDivider
import com.solrelix.app.ui.components.TaskDetailMetaStrip
import com.solrelix.app.ui.components.TaskDetailPublisherRow
import com.solrelix.app.ui.components.TaskDetailSectionTitle
import com.solrelix.app.ui.components.TaskDetailViewCountBadge
import com.solrelix.app.ui.components.TaskInstructionStepsSection
import com.solrelix.app.ui.components.bountyDialogProperties
import com.solrelix.app.ui.components.deadlineDisplay
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.card
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.priceAccent
import com.solrelix.app.ui.theme.success
import com.solrelix.app.ui.theme.surfaceBase
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.textTertiary
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Every flag here is derived from state on each recomposition, and each callback receives the task
 * id instead of the whole task.
 */
@Composable
fun TaskDetailScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onClaimTask: (Int) -> Unit,
    onClaimSuccessDismiss: () -> Unit,
    onOpenOrders: () -> Unit,
    onToggleFavorite: (Int) -> Unit,
    onOpenPublisher: (Int) -> Unit
) {
    val selectedTask = state.selectedTask
    // `== true` turns a null selectedTask into false, so both flags can be read without null
    // checks.
    val isClaimed = selectedTask?.let { it.taskId in state.claimedTaskIds } == true
    val isFavorite = selectedTask?.let { it.taskId in state.favoriteTaskIds } == true
    // Feedback whose taskId differs from the selected task is ignored, so a claim made on another
    // screen never opens this dialog.
    val claimSuccess = state.claimedTaskFeedback?.takeIf { feedback ->
        selectedTask?.taskId == feedback.taskId
    }

    // Both dismiss paths call onClaimSuccessDismiss. The dialog keeps showing as long as state
    // still carries matching feedback.
    claimSuccess?.let {
        AlertDialog(
            onDismissRequest = onClaimSuccessDismiss,
            properties = bountyDialogProperties,
            confirmButton = {
                TextButton(onClick = onClaimSuccessDismiss) { Text("知道了", color = brandPrimary) }
            },
            title = { Text("领取成功", style = Heading.sm, color = textPrimary) },
            text = { Text("你已成功领取该任务，可在“我的-我的任务”中查看和提交。") },
            containerColor = surfaceBase
        )
    }

    Scaffold(
        topBar = {
            BountyTopBar(
                title = "任务详情",
                onBack = onBack,
                actions = {
                    selectedTask?.let { task ->
                        IconButton(onClick = { onToggleFavorite(task.taskId) }) {
                            // The icon, its content description and its tint all switch on the
                            // same isFavorite flag, so they always agree.
                            Icon(
                                imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                                contentDescription = if (isFavorite) "取消收藏" else "收藏",
                                tint = if (isFavorite) brandPrimary else textTertiary
                            )
                        }
                    }
                }
            )
        },
        bottomBar = {
            selectedTask?.let { task ->
                val isOwnTask = state.session?.user?.id == task.publisherUserId
                // isOwnTask is a plain equality of the session user id and publisherUserId, so it
                // also holds when both are null.
                ClaimTaskBar(
                    task = task,
                    isOwnTask = isOwnTask,
                    isClaimed = isClaimed,
                    onClaimTask = onClaimTask,
                    onOpenOrders = onOpenOrders
                )
            }
        },
        containerColor = surfaceMuted,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // With no task, isLoadingDetail picks the message. The "..." ending of the loading
            // text is what LoadingDetailCard uses to show a spinner instead of plain text.
            when (val task = selectedTask) {
                null -> LoadingDetailCard(if (state.isLoadingDetail) "正在加载任务详情..." else "任务详情加载失败，请返回后重试。")
                else -> {
                    // The row is clickable only when publisherUserId is non-null. Otherwise
                    // onClick is null.
                    TaskDetailPublisherRow(
                        nickname = task.publisherNickname,
                        avatarUrl = task.publisherAvatarUrl,
                        createdAt = task.createdAt,
                        onClick = task.publisherUserId?.let { publisherUserId -> { onOpenPublisher(publisherUserId) } }
                    )
                    MainInfoSection(task)
                    // The description card appears when the helper reports a description
                    // independent of the instruction steps, or when there are description images
                    // even if the text is blank.
                    if (hasIndependentTaskDescription(task.description, task.instructionSteps) || task.descriptionImageUrls.isNotEmpty()) {
                        TaskOverallDescriptionSection(task.description, task.descriptionImageUrls)
                    }
                    TaskInstructionStepsSection(task.instructionSteps)
                    SubmitRequirementSection(task)
                    // The image list wins. If it is empty, a non-blank single requirementImageUrl
                    // is used instead. For example, an empty list with "a.png" shows ["a.png"],
                    // while an empty list with a blank URL shows no section.
                    if (task.requirementImageUrls.ifEmpty { listOfNotNull(task.requirementImageUrl?.takeIf { it.isNotBlank() }) }.isNotEmpty()) {
                        TaskDetailImageSection("验收图片", task.requirementImageUrls.ifEmpty { listOfNotNull(task.requirementImageUrl?.takeIf { it.isNotBlank() }) })
                    }
                }
            }
        }
    }
}

/**
 * Shared by the loading and failure states of the detail body.
 */
@Composable
private fun LoadingDetailCard(label: String) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        shape = Radius.smShape,
        colors = CardDefaults.cardColors(containerColor = card)
    ) {
        // The spinner-or-text choice depends only on the "..." suffix, so any loading message
        // passed in must keep that ending.
        if (label.endsWith("...")) {
            LoadingFeedback(modifier = Modifier.fillMaxWidth().padding(18.dp), label = label)
        } else {
            Text(
                text = label,
                modifier = Modifier.padding(18.dp),
                color = mist,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

/**
 * Title card, with the reward panel stacked below it.
 */
@Composable
private fun MainInfoSection(task: TaskDetail) {
    TaskDetailCard(spacing = 14.dp) {
        Text(task.title, color = textPrimary, style = Heading.subject)
        RewardSummaryPanel(task)
    }
}

@Composable
private fun RewardSummaryPanel(task: TaskDetail) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the price column take all spare width, pushing the view-count badge
            // to the trailing edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = "单份奖励",
                    color = textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier
                        .clip(Radius.pillShape)
                        .background(surfaceMuted)
                        .padding(horizontal = 7.dp, vertical = 3.dp)
                )
                Text(
                    text = task.unitPrice.toCurrency(),
                    color = priceAccent,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
            }
            TaskDetailViewCountBadge(task.viewCount)
        }
        TaskDetailMetaStrip {
            // The weights 0.65, 1.4 and 1.4 split the strip width so the count cell is narrower
            // than the two date cells.
            TaskDetailMetaCell("剩余名额", "${task.remainingCount} 份", modifier = Modifier.weight(0.65f))
            TaskDetailMetaDivider()
            // When claimDeadlineAt is null, the claim deadline falls back to the submission
            // deadline. ClaimTaskBar uses the same fallback when checking for expiry.
            TaskDetailMetaCell("领取截止", (task.claimDeadlineAt ?: task.deadlineAt).deadlineDisplay(), modifier = Modifier.weight(1.4f))
            TaskDetailMetaDivider()
            TaskDetailMetaCell("提交截止", task.deadlineAt.deadlineDisplay(), modifier = Modifier.weight(1.4f))
        }
    }
}

@Composable
private fun SubmitRequirementSection(task: TaskDetail) {
    TaskDetailCard {
        TaskDetailSectionTitle("提交要求", Icons.AutoMirrored.Outlined.FactCheck, success)
        TaskDetailBodyText(task.submitRequirement)
    }
}

@Composable
private fun TaskOverallDescriptionSection(description: String, imageUrls: List<String>) {
    TaskDetailCard {
        TaskDetailSectionTitle("任务描述", Icons.Outlined.Description, brandPrimary)
        // A blank description shows a placeholder. This happens when only description images
        // caused the section to be shown.
        TaskDetailBodyText(description.ifBlank { "暂无任务描述" })
        imageUrls.forEach { imageUrl -> TaskDetailImage(imageUrl, "任务描述图片") }
    }
}

/**
 * The bottom bar computes its enabled state and label from task flags, ownership, claim status and
 * the parsed claim deadline.
 */
@Composable
private fun ClaimTaskBar(
    task: TaskDetail,
    isOwnTask: Boolean,
    isClaimed: Boolean,
    onClaimTask: (Int) -> Unit,
    onOpenOrders: () -> Unit
) {
    // The task counts as ended if either server flag is set or the claim deadline (or the
    // submission deadline as fallback) has passed by local time.
    val isEnded = task.isEnded || task.isClaimClosed || isPastDeadline(task.claimDeadlineAt ?: task.deadlineAt)
    // Claiming needs all four conditions: a free slot, not the user's own task, not already
    // claimed, and not ended.
    val enabled = task.remainingCount > 0 && !isOwnTask && !isClaimed && !isEnded
    TaskDetailBottomBar {
        Icon(Icons.Outlined.Redeem, contentDescription = null, modifier = Modifier.size(28.dp), tint = brandPrimary)
        Column(modifier = Modifier.weight(0.55f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(text = "单份奖励", color = textTertiary, style = MaterialTheme.typography.labelSmall)
            Text(
                text = task.unitPrice.toCurrency(),
                color = priceAccent,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
        // OR-ing in isClaimed keeps the button tappable after claiming, even though enabled is
        // false then. In that case the tap opens orders instead of claiming again.
        BountyButton(
            onClick = { if (isClaimed) onOpenOrders() else onClaimTask(task.taskId) },
            modifier = Modifier.weight(1.2f),
            enabled = enabled || isClaimed
        ) {
            // Labels are checked in order: claimed, then ended, then own task. A task with zero
            // remainingCount and no other condition keeps the "参与任务" label but is disabled.
            Text(
                text = when {
                    isClaimed -> "去查看订单"
                    isEnded -> "已过期"
                    isOwnTask -> "我的任务"
                    else -> "参与任务"
                },
                maxLines = 1
            )
        }
    }
}

/**
 * Locale.US forces a dot decimal separator and "%.2f" gives two decimals, so 12.5 becomes "¥12.50"
 * whatever the device locale is.
 */
private fun Double.toCurrency(): String = "¥" + String.format(Locale.US, "%.2f", this)

// Matches if any of the supported formats parses to a time at or before now.
private fun isPastDeadline(raw: String): Boolean {
    // Replacing "T" and cutting at the first "." turns an ISO form like yyyy-MM-ddTHH:mm:ss.SSS
    // into yyyy-MM-dd HH:mm:ss. A seconds-only string passes through unchanged.
    val value = raw.replace("T", " ").substringBefore(".")
    // Each pattern is paired with its exact length, so take(length) drops any trailing text, such
    // as a zone offset, before parsing. A minute-only string fails the first pattern and is parsed
    // by the second.
    val formatters = listOf(
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss") to 19,
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm") to 16
    )
    // any() tries the minute pattern whenever the seconds pattern parses but is still in the
    // future. Because truncating to minutes moves the time earlier, a deadline later in the
    // current minute already counts as past.
    return formatters.any { (formatter, length) ->
        try {
            val deadline = LocalDateTime.parse(value.take(length), formatter)
            // The comparison uses LocalDateTime.now() with no zone, so any offset removed above is
            // not taken into account.
            deadline <= LocalDateTime.now()
        } catch (e: DateTimeParseException) {
            false
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
