/*
 * Chooses the claim button's bold, single-line label from the task's state. The checks run in a
 * fixed priority order.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.solrelix.app.data.model.TaskDetail

@Composable
fun RowScope.TaskDetailClaimLabel(
    isClaimedTask: Boolean,
    taskEnded: Boolean,
    isOwnTask: Boolean,
    detail: TaskDetail,
) {
    Text(
        text = when {
            isClaimedTask -> "去接单页查看"
            taskEnded -> "任务已结束"
            isOwnTask -> "不能领取自己的任务"
            detail.remainingCount <= 0 -> "名额已满"
            else -> "立即领取"
        },
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}
