/*
 * Picks the text for the submit button from the submitting flag and the order's sub-task status.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.solrelix.app.data.model.ClaimedSubTaskSummary

@Composable
fun RowScope.SubmissionEditorButtonLabel(isSubmitting: Boolean, order: ClaimedSubTaskSummary) {
    Text(
        when {
            isSubmitting -> "提交中..."
            order.subTaskStatus != "pending_submit" -> "当前状态不可提交"
            else -> "提交子任务"
        }
    )
}
