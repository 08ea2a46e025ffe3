/*
 * Holds one claimed sub-task, with its parent task, reward and fee figures, timestamps, review and
 * submission details, decoded by kotlinx.serialization from snake_case JSON keys.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys without a default (sub_task_id, sub_task_no, task_id, task_title, sub_task_status,
 * reward_amount, claimed_at) must be present, or decoding throws. When net_reward_amount is absent
 * it copies rewardAmount, and the fee fields are not derived from each other. So reward 50.0 with
 * no fee keys gives rate 10.0, fee 0.0 and net 50.0. The appeal property has no SerialName, so its
 * key is "appeal".
 */
@Serializable
data class ClaimedSubTaskSummary(
    @SerialName("sub_task_id") val subTaskId: Int,
    @SerialName("sub_task_no") val subTaskNo: String,
    @SerialName("task_id") val taskId: Int,
    @SerialName("task_title") val taskTitle: String,
    @SerialName("task_description") val taskDescription: String = "",
    @SerialName("publisher_nickname") val publisherNickname: String = "",
    @SerialName("publisher_avatar_url") val publisherAvatarUrl: String? = null,
    @SerialName("deadline_at") val deadlineAt: String = "",
    @SerialName("submit_requirement") val submitRequirement: String = "",
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("sub_task_status") val subTaskStatus: String,
    @SerialName("reward_amount") val rewardAmount: Double,
    @SerialName("platform_fee_rate") val platformFeeRate: Double = 10.0,
    @SerialName("platform_fee_amount") val platformFeeAmount: Double = 0.0,
    @SerialName("net_reward_amount") val netRewardAmount: Double = rewardAmount,
    @SerialName("claimed_at") val claimedAt: String,
    @SerialName("cancelled_at") val cancelledAt: String? = null,
    @SerialName("submitted_at") val submittedAt: String? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("review_deadline_at") val reviewDeadlineAt: String? = null,
    @SerialName("review_remaining_seconds") val reviewRemainingSeconds: Long? = null,
    @SerialName("review_remark") val reviewRemark: String? = null,
    @SerialName("invalid_reason") val invalidReason: String? = null,
    @SerialName("submit_text") val submitText: String? = null,
    @SerialName("attachment_urls") val attachmentUrls: List<String> = emptyList(),
    @SerialName("attachment_url") val attachmentUrl: String? = null,
    val appeal: AppealSubTaskData? = null
)
