/*
 * Holds one publisher-side task as read from JSON, with each snake_case key mapped onto a
 * camelCase property through @SerialName. It covers the task's content, timing, payment and refund
 * state, and an order. Progress, money totals and instruction steps are kept in their own nested
 * types. The single image URL and the list of image URLs are separate properties, and nothing here
 * merges them.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any of these keys is missing: task_id, title, description, unit_price,
 * total_count, is_ended, progress or amounts, because they have no defaults. Any other missing key
 * takes its default: null, an empty string or list, 0 or false. A missing
 * available_payment_methods becomes the one-item list containing "wallet_balance".
 */
@Serializable
data class PublisherTaskDetail(
    @SerialName("task_id") val taskId: Int,
    @SerialName("task_no") val taskNo: String? = null,
    val title: String,
    val description: String,
    @SerialName("instruction_steps") val instructionSteps: List<TaskInstructionStep> = emptyList(),
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("publisher_user_id") val publisherUserId: Int? = null,
    @SerialName("publisher_nickname") val publisherNickname: String = "",
    @SerialName("publisher_avatar_url") val publisherAvatarUrl: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("description_image_url") val descriptionImageUrl: String? = null,
    @SerialName("requirement_image_url") val requirementImageUrl: String? = null,
    @SerialName("description_image_urls") val descriptionImageUrls: List<String> = emptyList(),
    @SerialName("requirement_image_urls") val requirementImageUrls: List<String> = emptyList(),
    @SerialName("unit_price") val unitPrice: Double,
    @SerialName("total_count") val totalCount: Int,
    @SerialName("claim_deadline_at") val claimDeadlineAt: String? = null,
    @SerialName("deadline_at") val deadlineAt: String? = null,
    @SerialName("submit_requirement") val submitRequirement: String = "",
    @SerialName("task_weight") val taskWeight: Int = 0,
    @SerialName("is_claim_closed") val isClaimClosed: Boolean = false,
    @SerialName("is_ended") val isEnded: Boolean,
    @SerialName("end_reason") val endReason: String? = null,
    @SerialName("is_cancelled") val isCancelled: Boolean = false,
    @SerialName("order_status") val orderStatus: String? = null,
    @SerialName("order_no") val orderNo: String? = null,
    @SerialName("payment_method") val paymentMethod: String? = null,
    @SerialName("available_payment_methods") val availablePaymentMethods: List<String> = listOf("wallet_balance"),
    @SerialName("payment_expire_at") val paymentExpireAt: String? = null,
    @SerialName("payment_remaining_seconds") val paymentRemainingSeconds: Long? = null,
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("refund_available_at") val refundAvailableAt: String? = null,
    @SerialName("refund_remaining_seconds") val refundRemainingSeconds: Long? = null,
    @SerialName("view_count") val viewCount: Int = 0,
    val progress: PublisherTaskProgress,
    val amounts: PublisherTaskAmounts,
)
