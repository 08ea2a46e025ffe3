/*
 * Holds one feed's loaded tasks and paging state; the defaults describe an empty, never-loaded
 * feed.
 */
package com.solrelix.app.ui

import com.solrelix.app.data.model.TaskSummary

data class TaskFeedBucket(
    val tasks: List<TaskSummary> = emptyList(),
    val page: Int = 1,
    val total: Int = 0,
    val hasMore: Boolean = false,
    val hasLoaded: Boolean = false
)
