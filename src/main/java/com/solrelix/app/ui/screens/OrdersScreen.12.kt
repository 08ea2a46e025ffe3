package com.solrelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.ClaimedSubTaskSummary
import com.solrelix.app.ui.RejectAppealFeedback
import com.solrelix.app.ui.components.StatusTone
import com.solrelix.app.ui.components.bountyDialogProperties
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.surfaceBase
import com.solrelix.app.ui.theme.teal

@Composable
private fun RejectAppealSuccessDialog(
    feedback: RejectAppealFeedback,
    onDismiss: () -> Unit,
) {
    // Tapping outside and pressing the button both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了", fontWeight = FontWeight.Bold, color = teal) } },
        title = { Text("申诉已提交", fontWeight = FontWeight.Bold, color = ink) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("客服会处理任务状态。联系时提供子任务号，方便客服核实提交内容和驳回原因。", color = ink, style = MaterialTheme.typography.bodyMedium)
                Text("子任务号：${feedback.subTaskNo}", color = ink, style = MaterialTheme.typography.bodyMedium)
                Text("客服联系方式", color = mist, style = MaterialTheme.typography.bodySmall)
                // Only the contact block is selectable, so the user can copy it.
                SelectionContainer {
                    RejectAppealSuccessDialogContent(feedback)
                }
            }
        },
        containerColor = surfaceBase,
        properties = bountyDialogProperties,
    )
}

private fun statusTone(status: String) = when (status) {
    "approved" -> StatusTone.Positive
    "pending_review" -> StatusTone.Attention
    "rejected_pending_confirm" -> StatusTone.Negative
    "ended", "invalid" -> StatusTone.Muted
    else -> StatusTone.Info
}

private fun statusLabel(order: ClaimedSubTaskSummary) = when (order.subTaskStatus) {
    "pending_submit" -> "待提交"
    "pending_review" -> "待审核"
    "rejected_pending_confirm" -> "被驳回"
    "approved" -> "已完成"
    "ended" -> "已结束"
    "invalid" -> if (order.invalidReason == "claimer_cancelled") "已取消" else "已结束"
    else -> order.subTaskStatus
}

private fun String.shortDateTime(): String {
    // For ISO-style input, swapping "T" for a space, cutting at the fractional-seconds dot and
    // keeping 16 characters leaves "yyyy-MM-dd HH:mm". Input with no dot is kept whole before the
    // cut. Blank input shows "--".
    val value = replace("T", " ").substringBefore(".").take(16)
    return value.ifBlank { "--" }
}
