package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.AppealSubTaskData
import com.solrelix.app.data.model.ClaimedSubTaskSummary
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyOutlinedButton
import com.solrelix.app.ui.components.bountyButtonColors
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.priceRed

// Draws the rejected-submission resolution block: the rejection reason, the review note,
// the appeal status and the appeal and confirm buttons.
@Composable
private fun RejectedSubTaskResolution(
    order: ClaimedSubTaskSummary,
    isAppealing: Boolean,
    onAppeal: () -> Unit,
    onViewAppealProgress: () -> Unit,
    onConfirmReject: () -> Unit
) {
    val appeal = order.appeal
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(priceRed.copy(alpha = 0.06f), Radius.smShape)
            .border(1.dp, priceRed.copy(alpha = 0.18f), Radius.smShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "驳回原因",
            color = priceRed,
            style = Heading.section
        )
        // A null or blank remark falls back to a fixed prompt.
        Text(
            text = order.reviewRemark?.takeIf { it.isNotBlank() } ?: "发布方未填写具体原因，可联系客服核实。",
            color = com.solrelix.app.ui.theme.ink,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = "如对结果有异议，可在确认前提交申诉；客服会根据任务要求、提交内容和驳回原因决定处理结果。",
            color = mist,
            style = MaterialTheme.typography.bodySmall
        )
        // The appeal button is enabled when an appeal already exists, so its progress can be
        // viewed, or when no appeal request is in flight. It is disabled only while a first appeal
        // is being submitted.
        val appealActionEnabled = appeal != null || !isAppealing
        appeal?.let { AppealStatusSummary(it) }
        // An existing appeal is checked first, so it always shows the progress label even while
        // isAppealing is true.
        val appealActionText = when {
            appeal != null -> "查看申诉进度"
            isAppealing -> "申诉中"
            else -> "申诉"
        }
        // The action depends only on whether an appeal exists. With no appeal while isAppealing is
        // true, onAppeal stays attached, but the button is disabled.
        val appealAction = if (appeal == null) onAppeal else onViewAppealProgress
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons take weight 1f, so they split the row equally.
            BountyOutlinedButton(
                onClick = appealAction,
                modifier = Modifier.weight(1f),
                enabled = appealActionEnabled,
                fullWidth = true
            ) { Text(appealActionText) }
            // Confirming is blocked while an appeal is being submitted.
            BountyButton(
                onClick = onConfirmReject,
                modifier = Modifier.weight(1f),
                enabled = !isAppealing,
                fullWidth = true,
                colors = bountyButtonColors(priceRed)
            ) { Text("确认开发者驳回") }
        }
    }
}
