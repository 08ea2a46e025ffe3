/*
 * Fixes the task id of a two-argument callback, leaving the payment method string to be supplied
 * later.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.data.model.PublisherTaskSummary

internal fun ((Int, String) -> Unit).onPayTask(task: PublisherTaskSummary): (String) -> Unit = {
        method ->
    invoke(task.taskId, method)
}
