/*
 * Uses a pending sub-task's subTaskId as its list item key, so ids must be unique.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.data.model.PendingReviewSubTask

internal fun pendingSubTaskKey(task: PendingReviewSubTask): Any = task.subTaskId
