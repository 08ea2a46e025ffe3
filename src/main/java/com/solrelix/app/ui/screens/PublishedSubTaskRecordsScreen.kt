/*
 * Shows one task's sub-task records for a status. The header card's count and title are taken from
 * the selected task detail when it is this task, otherwise from the first matching summary across
 * all published buckets, otherwise from the loaded records. Record rows and the empty card are
 * drawn by small objects built each composition from the current values. Each row's card comes
 * from PublisherSubTaskRecordSummary. Status keys map to labels, descriptions and colours through
 * publisherSubTaskStatusInfo and to badge tones through subTaskStatusTone.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.PublisherSubTaskRecord
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.components.EmptyState
import com.solrelix.app.ui.components.LabelValueRow
import com.solrelix.app.ui.components.LoadingFeedback
import com.solrelix.app.ui.components.ProfileAvatar
import com.solrelix.app.ui.components.SectionCard
import com.solrelix.app.ui.components.StatusBadge
import com.solrelix.app.ui.components.StatusTone
import com.solrelix.app.ui.components.money
import com.solrelix.app.ui.components.pressableCard
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.danger
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.success
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.textSecondary
import com.solrelix.app.ui.theme.textTertiary
import com.solrelix.app.ui.theme.warning

/**
 * The sub-task records of one task for one status ("all" for every status): a header with the
 * status, its count and the task title, then one card per record. Tapping a claimer calls
 * onProfileClick with the claimer's user id. Records held for another task are not shown; with
 * none, a card says there are no records of this status.
 */
@Composable
fun PublishedSubTaskRecordsScreen(
    state: MainUiState,
    taskId: Int,
    status: String,
    onBack: () -> Unit,
    onProfileClick: (Int) -> Unit,
) {
    // The selected detail counts only when it belongs to this taskId; a detail left over from
    // another task is ignored.
    val detail = state.selectedPublishedTask?.takeIf { it.taskId == taskId }
    // Every bucket is searched, and the first task with this id wins if it appears in more than
    // one.
    val summary = state.publishedTaskBuckets.values.asSequence()
        .flatMap { it.tasks.asSequence() }
        .firstOrNull { it.taskId == taskId }
    // The detail's progress comes first, with the appeal count taken from the summary (0 when
    // there is none). The summary's own counters come next. With neither, the map is empty and the
    // count falls back to the loaded records.
    val counts = when {
        detail != null -> progressStatusCounts(detail.progress, summary?.appealCount ?: 0)
        summary != null -> subTaskStatusCounts(
            claimedCount = summary.claimedCount,
            pendingReviewCount = summary.pendingReviewCount,
            approvedCount = summary.approvedCount,
            rejectedPendingConfirmCount = summary.rejectedPendingConfirmCount,
            rejectedEndedCount = summary.rejectedEndedCount,
            invalidCount = summary.invalidCount,
            appealCount = summary.appealCount,
        )
        else -> emptyMap()
    }
    val records = if (state.publisherSubTaskRecordsTaskId == taskId) state.publisherSubTaskRecords else emptyList()
    // For example, with no detail or summary and three loaded records, the header reads "3 条".
    val statusInfo = publisherSubTaskStatusInfo(status, counts[status] ?: records.size)
    // If no source has a title, the title line in the header is left out.
    val taskTitle = detail?.title ?: summary?.title ?: records.firstOrNull()?.taskTitle
    val recordItem = PublishedSubTaskRecordItem(records, state, onProfileClick)
    val missingCard = PublishedSubTaskMissingCard(statusInfo, status, detail, summary)

    Column(modifier = Modifier.fillMaxSize().background(surfaceMuted)) {
        BountyTopBar(title = statusInfo.title, onBack = onBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize().navigationBarsPadding(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The header is always the first item. It is clipped before pressableCard so press
            // feedback stays inside the medium rounded shape.
            item(key = "records-header") {
                SectionCard(
                    modifier = Modifier.clip(Radius.mdShape).pressableCard(onClick = PublishedSubTaskRecordsHeaderAction),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 10dp status dot; the pill shape makes it round.
                        Box(Modifier.size(10.dp).clip(Radius.pillShape).background(statusInfo.color))
                        Text(
                            text = statusInfo.shortLabel,
                            modifier = Modifier.weight(1f),
                            color = textPrimary,
                            style = Heading.section,
                        )
                        Text("${statusInfo.count} 条", color = statusInfo.color, style = Heading.cardTitle)
                    }
                    Text(statusInfo.description, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                    if (taskTitle != null) {
                        Text(taskTitle, color = mist, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Placeholders appear only while no records are held: a spinner during loading,
            // otherwise the missing card. Once records are present they show even during a reload.
            if (records.isEmpty()) {
                if (state.isLoadingPublisherSubTaskRecords) {
                    item(key = "records-loading") {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { LoadingFeedback() }
                    }
                } else {
                    item(key = "records-missing") { missingCard.invoke(this) }
                }
            }
            // Keys come from PublishedSubTaskIdSelector through ItemKey. The content type comes
            // from PublishedSubTaskNullContentType, which gives every row null, so all rows share
            // one type.
            items(
                count = records.size,
                key = ItemKey(PublishedSubTaskIdSelector, records),
                contentType = PublishedSubTaskContentTypeFunction(PublishedSubTaskNullContentType, records),
            ) { index ->
                recordItem.invoke(this, index)
            }
        }
    }
}

/**
 * One sub-task record: the claimer (tap to open the profile) and status, the times, the reward
 * with the platform fee and the net amount, the review countdown while under review, the review
 * remark or invalid reason, the submission and any appeal.
 */
@Composable
internal fun PublisherSubTaskRecordSummary(
    row: PublisherSubTaskRecord,
    reviewRemainingSeconds: Long?,
    onOpenUser: () -> Unit,
) {
    // The count is passed as 0 because only the short label is used here.
    val info = publisherSubTaskStatusInfo(row.subTaskStatus, 0)
    SectionCard {
        // The whole claimer row, avatar included, is the tap target for onOpenUser.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenUser),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProfileAvatar(avatarUrl = row.claimerAvatarUrl, nickname = row.claimerNickname, size = 36.dp)
            Column(modifier = Modifier.weight(1f)) {
                Text(row.claimerNickname, color = textPrimary, style = Heading.cardTitle)
                Text("子任务编号 ${row.subTaskNo}", color = mist, style = MaterialTheme.typography.bodySmall)
            }
            StatusBadge(text = info.shortLabel, tone = subTaskStatusTone(row.subTaskStatus))
        }
        // Claim time is always shown; each later time appears only when it is non-null.
        LabelValueRow("领取时间", shortDateTime(row.claimedAt))
        row.submittedAt?.let { LabelValueRow("提交时间", shortDateTime(it)) }
        row.reviewedAt?.let { LabelValueRow("审核时间", shortDateTime(it)) }
        row.rejectConfirmedAt?.let { LabelValueRow("确认驳回", shortDateTime(it)) }
        row.settledAt?.let { LabelValueRow("结算时间", shortDateTime(it)) }
        LabelValueRow("奖励金额", "¥${row.rewardAmount.money()}")
        // The fee rate goes through money() and gets a % suffix in the label, with the fee amount
        // on the right.
        LabelValueRow("平台费（${row.platformFeeRate.money()}%）", "¥${row.platformFeeAmount.money()}")
        LabelValueRow("实得金额", "¥${row.netRewardAmount.money()}")
        // The countdown appears only for pending_review, and only when reviewCountdownText returns
        // text for the remaining seconds.
        if (row.subTaskStatus == "pending_review") {
            reviewCountdownText(reviewRemainingSeconds)?.let {
                Text("审核剩余 $it", color = warning, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
            }
        }
        // A remark or invalid reason that is null or blank is hidden rather than shown as an empty
        // row.
        row.reviewRemark?.takeIf { it.isNotBlank() }?.let { LabelValueRow("审核备注", it) }
        row.invalidReason?.takeIf { it.isNotBlank() }?.let { LabelValueRow("失效原因", it) }
        SubmissionContent(row.submission)
        // The appeal status row is always shown for an appeal; the number and result show when
        // non-null, and the reason and result note only when non-blank.
        row.appeal?.let { appeal ->
            Text("申诉", color = textPrimary, style = Heading.cardTitle)
            appeal.appealNo?.let { LabelValueRow("申诉编号", it) }
            LabelValueRow("申诉状态", appeal.status)
            appeal.appealReason?.takeIf { it.isNotBlank() }?.let { LabelValueRow("申诉原因", it) }
            appeal.appealResult?.let { LabelValueRow("处理结果", it) }
            appeal.resultReason?.takeIf { it.isNotBlank() }?.let { LabelValueRow("结果说明", it) }
        }
    }
}

/** Shown instead of the record list when the task has no records of this status. */
@Composable
internal fun MissingSubTaskRecordsCard(
    statusInfo: PublisherSubTaskStatusInfo,
    status: String,
    taskTitle: String,
) {
    // "all" gets a generic empty title. Other statuses use the short label, so pending_review
    // gives 暂无待审核记录.
    SectionCard(title = taskTitle) {
        EmptyState(
            title = if (status == "all") "暂无提交记录" else "暂无${statusInfo.shortLabel}记录",
            modifier = Modifier.fillMaxWidth(),
            description = statusInfo.description,
        )
    }
}

/** Title, short label, description and colour of a sub-task status key, with its count. */
internal fun publisherSubTaskStatusInfo(status: String, count: Int): PublisherSubTaskStatusInfo = when (status) {
    "all" -> PublisherSubTaskStatusInfo("全部记录", "全部", "该任务所有被领取的子任务。", count, brandPrimary)
    "pending_submit" -> PublisherSubTaskStatusInfo("待提交记录", "待提交", "已领取、尚未提交成果的子任务。", count, brandPrimary)
    "pending_review" -> PublisherSubTaskStatusInfo("待审核记录", "待审核", "接单方已提交，等待你审核。", count, warning)
    "rejected_pending_confirm" -> PublisherSubTaskStatusInfo("被驳回记录", "被驳回", "已驳回，等待接单方确认或申诉。", count, danger)
    "approved" -> PublisherSubTaskStatusInfo("已完成记录", "已完成", "审核通过并已结算的子任务。", count, success)
    "ended" -> PublisherSubTaskStatusInfo("已结束记录", "已结束", "驳回后已结束的子任务。", count, textTertiary)
    "invalid" -> PublisherSubTaskStatusInfo("已失效记录", "已失效", "被取消或超时失效的子任务。", count, mist)
    "appealed" -> PublisherSubTaskStatusInfo("申诉记录", "申诉", "接单方对驳回提出的申诉。", count, danger)
    else -> PublisherSubTaskStatusInfo("提交记录", status, "该状态下的子任务。", count, brandPrimary)
}

/**
 * Badge tone per status: rejected and appealed share the negative tone, and ended and invalid
 * share the muted one. pending_submit and any unknown status fall to Info.
 */
private fun subTaskStatusTone(status: String): StatusTone = when (status) {
    "approved" -> StatusTone.Positive
    "pending_review" -> StatusTone.Attention
    "rejected_pending_confirm", "appealed" -> StatusTone.Negative
    "ended", "invalid" -> StatusTone.Muted
    else -> StatusTone.Info
}
