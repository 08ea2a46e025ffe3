/*
 * Fixes the task id of a two-argument callback, leaving the status string to be supplied later.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.data.model.PublisherTaskSummary

internal fun ((Int, String) -> Unit).onOpenSubTaskRecords(task: PublisherTaskSummary): (String) -> Unit = {
        status ->
    invoke(task.taskId, status)
}
