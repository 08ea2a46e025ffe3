/*
 * Maps a publisher task's money breakdown from snake_case JSON keys onto Double fields through
 * kotlinx.serialization.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only refundable_amount has a default, so input without it decodes to 0.0, while a missing key
 * for any other field makes decoding fail.
 */
@Serializable
data class PublisherTaskAmounts(
    @SerialName("total_task_amount") val totalTaskAmount: Double,
    @SerialName("platform_fee_amount") val platformFeeAmount: Double,
    @SerialName("paid_amount") val paidAmount: Double,
    @SerialName("settled_amount") val settledAmount: Double,
    @SerialName("refunded_amount") val refundedAmount: Double,
    @SerialName("refundable_amount") val refundableAmount: Double = 0.0
)
