/*
 * Holds publisher task counts decoded by kotlinx.serialization, with each property mapped to a
 * snake_case JSON key through SerialName.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any of the six counts without defaults is missing, while the three defaulted
 * counts become 0 when absent.
 */
@Serializable
data class PublisherTaskProgress(
    @SerialName("claimed_count") val claimedCount: Int,
    @SerialName("submitted_count") val submittedCount: Int,
    @SerialName("pending_review_count") val pendingReviewCount: Int,
    @SerialName("approved_count") val approvedCount: Int,
    @SerialName("rejected_count") val rejectedCount: Int,
    @SerialName("rejected_pending_confirm_count") val rejectedPendingConfirmCount: Int = 0,
    @SerialName("rejected_ended_count") val rejectedEndedCount: Int = 0,
    @SerialName("remaining_count") val remainingCount: Int,
    @SerialName("invalid_count") val invalidCount: Int = 0,
)
