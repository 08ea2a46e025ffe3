/*
 * Binds a sub-task row's id to an id callback, returning a no-argument click handler.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.data.model.PendingReviewSubTask

private fun ((Int) -> Unit).onApproveSubTask(row: PendingReviewSubTask): () -> Unit = {
    invoke(row.subTaskId)
}
