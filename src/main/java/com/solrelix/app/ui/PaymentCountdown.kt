/*
 * Pairs a task id with a remaining time counted in seconds.
 */
package com.solrelix.app.ui

data class PaymentCountdown(
    val taskId: Int,
    val remainingSeconds: Long,
)
