/*
 * Pairs a sub-task's id and number with a support contact string.
 */
package com.solrelix.app.ui

data class RejectAppealFeedback(
    val subTaskId: Int,
    val subTaskNo: String,
    val supportContact: String,
)
