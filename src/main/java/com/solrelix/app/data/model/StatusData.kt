/*
 * Holds one status payload decoded with kotlinx.serialization, mapping each snake_case JSON key to
 * a camelCase property that covers task, sub-task, order, cancel-count and refund details.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a missing key decodes to null instead of
 * failing. Callers cannot tell an absent key from an explicit null.
 */
@Serializable
data class StatusData(
    @SerialName("task_id") val taskId: Int? = null,
    @SerialName("sub_task_id") val subTaskId: Int? = null,
    @SerialName("order_status") val orderStatus: String? = null,
    @SerialName("is_claim_closed") val isClaimClosed: Boolean? = null,
    @SerialName("is_ended") val isEnded: Boolean? = null,
    @SerialName("is_cancelled") val isCancelled: Boolean? = null,
    @SerialName("end_reason") val endReason: String? = null,
    @SerialName("remaining_count") val remainingCount: Int? = null,
    @SerialName("sub_task_status") val subTaskStatus: String? = null,
    @SerialName("daily_cancel_count") val dailyCancelCount: Int? = null,
    @SerialName("remaining_daily_cancels") val remainingDailyCancels: Int? = null,
    @SerialName("refund_order_id") val refundOrderId: Int? = null,
    @SerialName("refund_amount") val refundAmount: Double? = null,
    @SerialName("refund_method") val refundMethod: String? = null
)
