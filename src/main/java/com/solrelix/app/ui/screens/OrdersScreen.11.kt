package com.solrelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.AppealSubTaskData
import com.solrelix.app.data.model.ClaimedSubTaskSummary
import com.solrelix.app.ui.components.BountyTextField
import com.solrelix.app.ui.components.bountyDialogProperties
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.priceRed
import com.solrelix.app.ui.theme.surfaceBase

private fun appealProgressTitle(appeal: AppealSubTaskData): String {
    // "resolved" and "rejected" share one finished title. Any other status, including an unknown
    // one, reads as just submitted.
    return when (appeal.status) {
        "processing" -> "客服审核中"
        "resolved", "rejected" -> "申诉已完成"
        else -> "已提交申诉"
    }
}

private fun appealResultTitle(appeal: AppealSubTaskData): String {
    return when {
        // Approval is checked first, so an appeal whose result is "approved" or whose status is
        // "resolved" reads as passed even if the other field says rejected. With neither outcome
        // set, a finished appeal gets the neutral title.
        appeal.appealResult == "approved" || appeal.status == "resolved" -> "申诉通过"
        appeal.appealResult == "rejected" || appeal.status == "rejected" -> "申诉未通过"
        else -> "申诉已完成"
    }
}

private fun appealProgressColor(appeal: AppealSubTaskData): Color {
    // Unknown statuses fall back to the same blue as the submitted state.
    return when (appeal.status) {
        "processing" -> brandPrimary
        "resolved" -> Color(0xFF34C759)
        "rejected" -> priceRed
        else -> Color(0xFF007AFF)
    }
}

@Composable
private fun RejectAppealReasonDialog(
    order: ClaimedSubTaskSummary,
    isAppealing: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit
) {
    // The reason text starts empty again whenever another sub-task is shown.
    var appealReason by remember(order.subTaskId) { mutableStateOf("") }
    // One trimmed value both gates the confirm button and is sent, so a whitespace-only reason
    // can't be submitted and outer spaces never reach onSubmit.
    val submittedReason = appealReason.trim()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSubmit(submittedReason) },
                enabled = !isAppealing && submittedReason.isNotBlank()
            ) {
                // While an appeal is in flight the spinner replaces the label and both buttons are
                // disabled, which blocks repeat submits.
                if (isAppealing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = brandPrimary
                    )
                } else {
                    Text("提交并申请客服复核")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isAppealing) {
                Text("取消")
            }
        },
        title = { Text("提交审核申诉？") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "请说明你认为本次驳回需要客服复核的原因。提交后客服会看到子任务号、提交内容、驳回原因和申诉原因。",
                    color = ink,
                    style = MaterialTheme.typography.bodyMedium
                )
                // A null or blank review remark shows as "--".
                Text(
                    text = "驳回原因：${order.reviewRemark?.takeIf { it.isNotBlank() } ?: "--"}",
                    color = mist,
                    style = MaterialTheme.typography.bodySmall
                )
                BountyTextField(
                    value = appealReason,
                    onValueChange = { appealReason = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = "申诉原因",
                    enabled = !isAppealing,
                    maxLines = 3
                )
            }
        },
        containerColor = surfaceBase,
        properties = bountyDialogProperties
    )
}
