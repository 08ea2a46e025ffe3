/*
 * Binds a task summary's id to an id callback, returning a no-argument click handler.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.data.model.PublisherTaskSummary

internal fun ((Int) -> Unit).onOpenTask(task: PublisherTaskSummary): () -> Unit = {
    invoke(task.taskId)
}
