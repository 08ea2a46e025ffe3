/*
 * Fixes a row's subTaskId in a two-argument callback, leaving the edited remark text to be
 * supplied later.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.data.model.PendingReviewSubTask

private fun ((Int, String) -> Unit).onReviewRemarkChanged(row: PendingReviewSubTask): (String) -> Unit = { remark ->
    invoke(row.subTaskId, remark)
}
