package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.AppealSubTaskData
import com.solrelix.app.ui.components.bountyDialogProperties
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.surfaceBase

/**
 * Both the close button and an outside dismiss call onDismiss; the dialog keeps no state of its
 * own.
 */
@Composable
private fun AppealProgressDialog(appeal: AppealSubTaskData, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        title = { Text("申诉进度") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                AppealProgressStepper(appeal)
                AppealProgressDetailCard(appeal)
            }
        },
        containerColor = surfaceBase,
        properties = bountyDialogProperties
    )
}

@Composable
private fun AppealProgressStepper(appeal: AppealSubTaskData) {
    val currentStep = appealProgressStepIndex(appeal)
    val finished = appeal.isAppealFinished()
    // Falls back to a fixed label when createdAt is null, so the first step always has a subtitle.
    val submittedSubtitle = appeal.createdAt?.shortDateTime() ?: "申诉材料已提交"
    val steps = listOf(
        "已提交申诉" to submittedSubtitle,
        "客服审核" to when {
            // A step index above 1 means review is behind the appeal; 0 or any lower value reads
            // as still waiting.
            currentStep > 1 -> "客服已完成复核"
            currentStep == 1 -> "客服正在复核提交内容"
            else -> "等待客服接入"
        },
        "申诉完成" to if (finished) appealResultTitle(appeal)
        else "完成后会显示处理结果"
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7FAFF), Radius.mdShape)
            .border(1.dp, brandPrimary.copy(alpha = 0.16f), Radius.mdShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // With currentStep 1 and the appeal not finished, step 0 shows ✓, step 1 is active with
        // marker 2, and step 2 is inactive with marker 3.
        steps.forEachIndexed { index, (title, subtitle) ->
            val active = index <= currentStep
            // Once the appeal is finished every step counts as completed.
            val completed = index < currentStep || finished
            AppealProgressStep(
                title = title,
                subtitle = subtitle,
                marker = if (completed) "✓" else "${index + 1}",
                active = active,
                completed = completed,
                isLast = index == steps.lastIndex
            )
        }
    }
}
