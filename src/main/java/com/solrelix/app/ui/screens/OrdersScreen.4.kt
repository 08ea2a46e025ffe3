package com.solrelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solrelix.app.data.model.ClaimedSubTaskSummary
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyOutlinedButton
import com.solrelix.app.ui.components.SectionCard
import com.solrelix.app.ui.components.StatusBadge
import com.solrelix.app.ui.components.SubmissionAttachmentImage
import com.solrelix.app.ui.components.bountyDialogProperties
import com.solrelix.app.ui.components.bountyOutlinedButtonColors
import com.solrelix.app.ui.components.pressableCard
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.gold
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.priceRed
import com.solrelix.app.ui.theme.success
import com.solrelix.app.ui.theme.surfaceBase

// Card for one claimed sub-task with its details, appeal and cancel flows.
// A collapsed card expands when pressed.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ClaimedSubTaskCard(
  order: ClaimedSubTaskSummary,
  isSubmitting: Boolean,
  isCancelling: Boolean,
  isAppealing: Boolean,
  onOpenTask: () -> Unit,
  onOpenSubmit: () -> Unit,
  onCancelSubTask: () -> Unit,
  onConfirmReject: () -> Unit,
  onAppealReject: (String) -> Unit
) {
  // These flags are keyed on subTaskId, so if this card is reused for another sub-task, its
  // dialogs close and it starts collapsed again.
  var showAppealDialog by remember(order.subTaskId) { mutableStateOf(false) }
  var showAppealProgressDialog by remember(order.subTaskId) { mutableStateOf(false) }
  var showCancelDialog by remember(order.subTaskId) { mutableStateOf(false) }
  var expanded by remember(order.subTaskId) { mutableStateOf(false) }
  // Not keyed on subTaskId. The two text links in the expanded footer share this one source.
  val cardInteractionSource = remember { MutableInteractionSource() }

  // Only a collapsed card reacts to a press. Once expanded, the card has no click handler, so taps
  // on inner links and buttons never re-toggle it. The only way to collapse it is the "收起详情" link.
  SectionCard(
    modifier = if (expanded) Modifier else Modifier.pressableCard { expanded = true }
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top
    ) {
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(5.dp)
      ) {
        Text(
          order.taskTitle,
          color = ink,
          style = Heading.cardTitle,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis
        )
        Text("子任务 ${order.subTaskNo}", color = mist, style = MaterialTheme.typography.bodySmall)
      }
      // The label gets the whole order, while the tone depends only on the status string.
      StatusBadge(statusLabel(order), statusTone(order.subTaskStatus))
    }

    if (expanded) {
      if (order.taskDescription.isNotBlank()) {
        Text(order.taskDescription, color = mist, style = MaterialTheme.typography.bodyMedium)
      }
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
      ) {
        Text("任务奖励", color = mist, style = MaterialTheme.typography.bodyMedium)
        // The value is formatted to two decimals, so 12.5 shows as "¥12.50".
        Text("¥${"%.2f".format(order.rewardAmount)}", color = ink, style = MaterialTheme.typography.bodyMedium)
      }
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
      ) {
        // The rate is printed as a percent without scaling. For example, 5.0 shows as
        // "平台费（5.00%）".
        Text("平台费（${"%.2f".format(order.platformFeeRate)}%）", color = mist, style = MaterialTheme.typography.bodyMedium)
        Text(
          "-¥${"%.2f".format(order.platformFeeAmount)}",
          color = priceRed,
          style = MaterialTheme.typography.bodyMedium
        )
      }
    }

    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top
    ) {
      // Only "approved" counts as paid out. Every other status shows the net amount as expected.
      val isApproved = order.subTaskStatus == "approved"
      Text(
        if (isApproved) "实际到账" else "预计到账",
        color = mist,
        style = MaterialTheme.typography.bodyMedium
      )
      Text(
        "¥${"%.2f".format(order.netRewardAmount)}",
        color = brandPrimary,
        fontWeight = FontWeight.ExtraBold
      )
    }

    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top
    ) {
      val isApproved = order.subTaskStatus == "approved"
      Text(
        if (isApproved) "完成时间" else "提交截止",
        color = mist,
        style = MaterialTheme.typography.bodyMedium
      )
      Text(
        if (isApproved) {
          // An approved sub-task without reviewedAt shows "--" instead of a time.
          order.reviewedAt?.let(::shortDateTime) ?: "--"
        } else {
          // Every status other than approved shows the submit deadline, including statuses already
          // past submission.
          shortDateTime(order.deadlineAt)
        },
        color = if (isApproved) success else priceRed,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.SemiBold
      )
    }

    if (expanded) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
      ) {
        Text("领取时间", color = mist, style = MaterialTheme.typography.bodyMedium)
        Text(shortDateTime(order.claimedAt), color = ink, style = MaterialTheme.typography.bodyMedium)
      }
      // The cancel time appears only for cancellations made by the claimer. A null cancelledAt
      // shows "--".
      if (order.invalidReason == "claimer_cancelled") {
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.Top
        ) {
          Text("取消时间", color = mist, style = MaterialTheme.typography.bodyMedium)
          Text(order.cancelledAt?.let { shortDateTime(it) } ?: "--", color = ink, style = MaterialTheme.typography.bodyMedium)
        }
      }
    }

    // The review countdown appears only while the sub-task is in pending_review.
    if (order.subTaskStatus == "pending_review") {
      ReviewCountdownNotice(
        remainingSeconds = order.reviewRemainingSeconds,
        deadlineAt = order.reviewDeadlineAt
      )
    }

    // Order matters here. A pending rejection always shows its resolution controls. Otherwise an
    // existing appeal shows its summary, and the review remark shows only when there is no appeal.
    if (order.subTaskStatus == "rejected_pending_confirm") {
      RejectedSubTaskResolution(
        order = order,
        isAppealing = isAppealing,
        onOpenAppealDialog = { showAppealDialog = true },
        onOpenAppealProgress = { showAppealProgressDialog = true },
        onConfirmReject = onConfirmReject
      )
    } else if (order.appeal != null) {
      AppealResolvedSummary(order.appeal) { showAppealProgressDialog = true }
    } else if (!order.reviewRemark.isNullOrBlank()) {
      Text("驳回原因：${order.reviewRemark}", color = mist, style = MaterialTheme.typography.bodyMedium)
    }

    // An empty list falls back to the single attachmentUrl. A null or blank single URL gives an
    // empty list, so "no images" and "one blank URL" look the same.
    val attachmentUrls = order.attachmentUrls.ifEmpty {
      listOfNotNull(order.attachmentUrl?.takeIf { it.isNotBlank() })
    }

    if (expanded) {
      if (!order.submitText.isNullOrBlank()) {
        Text("提交内容：${order.submitText}", color = mist, style = MaterialTheme.typography.bodyMedium)
      }
      if (attachmentUrls.isNotEmpty()) {
        Text("提交图片（${attachmentUrls.size} 张）", color = mist, style = MaterialTheme.typography.bodySmall)
        FlowRow(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
          attachmentUrls.forEach { url ->
            SubmissionAttachmentImage(
              url,
              modifier = Modifier.size(84.dp)
            )
          }
        }
      }
    }

    // Cancel and submit actions exist only before anything has been submitted.
    if (order.subTaskStatus == "pending_submit") {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
      ) {
        // Cancel and submit are both disabled while either request is in progress, so the two
        // actions never overlap.
        BountyOutlinedButton(
          { showCancelDialog = true },
          Modifier.weight(1f),
          !isSubmitting && !isCancelling,
          true,
          colors = bountyOutlinedButtonColors(priceRed)
        ) {
          ClaimedSubTaskCancelContent(isCancelling = isCancelling)
        }
        BountyButton(
          onOpenSubmit,
          Modifier.weight(1f),
          !isSubmitting && !isCancelling,
          true
        ) { BountyActionContent("提交任务", enabled = true) }
      }
    }

    if (expanded) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // indication = null removes the press ripple from these text links.
        Text(
          "查看任务",
          modifier = Modifier.clickable(
            interactionSource = cardInteractionSource,
            indication = null,
            onClick = onOpenTask
          ),
          color = gold,
          style = MaterialTheme.typography.bodyMedium,
          fontWeight = FontWeight.SemiBold
        )
        Text(
          "收起详情",
          modifier = Modifier.clickable(
            interactionSource = cardInteractionSource,
            indication = null,
            onClick = { expanded = false }
          ),
          color = gold,
          style = MaterialTheme.typography.bodyMedium,
          fontWeight = FontWeight.SemiBold
        )
      }
    } else {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // A collapsed card shows only the image count. The images themselves appear only when
        // expanded.
        Text(
          if (attachmentUrls.isEmpty()) "无提交图片" else "${attachmentUrls.size} 张提交图片",
          color = mist,
          style = MaterialTheme.typography.bodySmall
        )
        Text(
          "查看详情",
          color = gold,
          style = MaterialTheme.typography.bodyMedium,
          fontWeight = FontWeight.SemiBold
        )
      }
    }
  }

  // On confirm, the dialog closes before onAppealReject runs, so it does not wait for the appeal
  // result.
  if (showAppealDialog) {
    RejectAppealReasonDialog(
      order = order,
      isSubmitting = isAppealing,
      onDismiss = { showAppealDialog = false },
      onConfirm = { reason ->
        showAppealDialog = false
        onAppealReject(reason)
      }
    )
  }

  // The dialog needs a non-null appeal as well as the flag. If the appeal becomes null, the dialog
  // disappears but the flag stays true and reopens it when an appeal returns.
  if (showAppealProgressDialog && order.appeal != null) {
    AppealProgressDialog(order.appeal) { showAppealProgressDialog = false }
  }

  if (showCancelDialog) {
    // While a cancel is in progress, outside taps and both buttons do nothing, so the dialog
    // cannot be dismissed mid-request.
    AlertDialog(
      onDismissRequest = { if (!isCancelling) showCancelDialog = false },
      confirmButton = {
        TextButton(
          onClick = {
            showCancelDialog = false
            onCancelSubTask()
          },
          enabled = !isCancelling
        ) { Text("取消领取", color = priceRed) }
      },
      dismissButton = {
        TextButton(onClick = { showCancelDialog = false }, enabled = !isCancelling) {
          Text("保留任务", color = mist)
        }
      },
      title = { Text("确定取消？", color = ink) },
      text = {
        Text("释放该子任务。此次取消会计入你的取消次数。", color = mist)
      },
      containerColor = surfaceBase,
      properties = bountyDialogProperties
    )
  }
}
