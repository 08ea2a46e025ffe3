/*
 * Holds a task's status info, status, and optional detail and summary, and draws
 * MissingSubTaskRecordsCard from them when invoked inside a lazy list.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solrelix.app.data.model.PublisherTaskDetail
import com.solrelix.app.data.model.PublisherTaskSummary

// Shown in place of the record list when there are no sub-task records.
internal class PublishedSubTaskMissingCard(
    private val statusInfo: PublisherSubTaskStatusInfo,
    private val status: String,
    private val detail: PublisherTaskDetail?,
    private val summary: PublisherTaskSummary?,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The title comes from the detail first, then the summary, and the fixed label is used
        // only when neither gives one.
        MissingSubTaskRecordsCard(
            statusInfo = statusInfo,
            status = status,
            taskTitle = detail?.title ?: summary?.title ?: "任务提交记录",
        )
    }
}
