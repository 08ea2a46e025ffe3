/*
 * Uses a task summary's taskId as its list item key, so ids must be unique.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.data.model.PublisherTaskSummary

internal fun publisherTaskKey(task: PublisherTaskSummary): Any = task.taskId
