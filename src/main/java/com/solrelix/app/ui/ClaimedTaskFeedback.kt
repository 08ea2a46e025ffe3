/*
 * Pairs a numeric task id with a string sub-task number.
 */
package com.solrelix.app.ui

data class ClaimedTaskFeedback(
    val taskId: Int,
    val subTaskNo: String,
)
