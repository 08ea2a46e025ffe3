/*
 * Holds one list of published tasks and of sub-tasks pending review, with page number, total,
 * more-available and loaded flags, and an optional signature.
 */
package com.solrelix.app.ui

import com.solrelix.app.data.model.PendingReviewSubTask
import com.solrelix.app.data.model.PublisherTaskSummary

data class PublishedTaskBucket(
    val tasks: List<PublisherTaskSummary> = emptyList(),
    val pendingReviewSubTasks: List<PendingReviewSubTask> = emptyList(),
    val page: Int = 1,
    val total: Int = 0,
    val hasMore: Boolean = false,
    val hasLoaded: Boolean = false,
    val signature: TabSignature? = null,
)
