/*
 * Holds one publisher task's progress counts, end and cancellation flags, refundable amount and
 * payment and refund timing, decoded by kotlinx.serialization from snake_case JSON keys mapped
 * through SerialName. It has no logic of its own, so nothing here checks how the counts relate to
 * one another.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key whose property has a default, such as description or invalid_count, may be missing and
 * takes that default; a missing key with no default, such as task_id or remaining_count, makes
 * decoding fail. An absent available_payment_methods gives the single entry wallet_balance, and
 * nullable fields like order_no stay null when omitted.
 */
@Serializable
data class PublisherTaskSummary(
    @SerialName("task_id") val taskId: Int,
    val title: String,
    val description: String = "",
    @SerialName("is_claim_closed") val isClaimClosed: Boolean = false,
    @SerialName("is_ended") val isEnded: Boolean,
    @SerialName("end_reason") val endReason: String? = null,
    @SerialName("total_count") val totalCount: Int,
    @SerialName("claimed_count") val claimedCount: Int,
    @SerialName("submitted_count") val submittedCount: Int,
    @SerialName("pending_review_count") val pendingReviewCount: Int,
    @SerialName("approved_count") val approvedCount: Int,
    @SerialName("rejected_count") val rejectedCount: Int,
    @SerialName("rejected_pending_confirm_count") val rejectedPendingConfirmCount: Int = 0,
    @SerialName("rejected_ended_count") val rejectedEndedCount: Int = 0,
    @SerialName("remaining_count") val remainingCount: Int,
    @SerialName("invalid_count") val invalidCount: Int = 0,
    @SerialName("appeal_count") val appealCount: Int = 0,
    @SerialName("refundable_amount") val refundableAmount: Double = 0.0,
    @SerialName("is_cancelled") val isCancelled: Boolean = false,
    @SerialName("order_status") val orderStatus: String? = null,
    @SerialName("order_no") val orderNo: String? = null,
    @SerialName("payment_method") val paymentMethod: String? = null,
    @SerialName("available_payment_methods") val availablePaymentMethods: List<String> = listOf("wallet_balance"),
    @SerialName("payment_expire_at") val paymentExpireAt: String? = null,
    @SerialName("payment_remaining_seconds") val paymentRemainingSeconds: Long? = null,
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("refund_available_at") val refundAvailableAt: String? = null,
    @SerialName("refund_remaining_seconds") val refundRemainingSeconds: Long? = null
)
