/*
 * Holds one claimed sub-task as a publisher sees it, decoded by kotlinx.serialization from
 * snake_case JSON keys, with its claimer, review timeline, fee split and optional submission and
 * appeal.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields without defaults must appear in the JSON, or decoding fails. Defaults fill in only for
 * absent keys and are not derived from each other. For example, rewardAmount 50.0 with no fee keys
 * gives platformFeeRate 10.0, platformFeeAmount 0.0 and netRewardAmount 50.0. Timestamps stay
 * unparsed strings.
 */
@Serializable
data class PublisherSubTaskRecord(
    @SerialName("sub_task_id") val subTaskId: Int,
    @SerialName("sub_task_no") val subTaskNo: String,
    @SerialName("task_id") val taskId: Int,
    @SerialName("task_title") val taskTitle: String,
    @SerialName("sub_task_status") val subTaskStatus: String,
    @SerialName("reward_amount") val rewardAmount: Double,
    @SerialName("platform_fee_rate") val platformFeeRate: Double = 10.0,
    @SerialName("platform_fee_amount") val platformFeeAmount: Double = 0.0,
    @SerialName("net_reward_amount") val netRewardAmount: Double = rewardAmount,
    @SerialName("claimer_user_id") val claimerUserId: Int,
    @SerialName("claimer_nickname") val claimerNickname: String,
    @SerialName("claimer_avatar_url") val claimerAvatarUrl: String? = null,
    @SerialName("claimed_at") val claimedAt: String,
    @SerialName("submitted_at") val submittedAt: String? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("review_deadline_at") val reviewDeadlineAt: String? = null,
    @SerialName("review_remaining_seconds") val reviewRemainingSeconds: Long? = null,
    @SerialName("review_remark") val reviewRemark: String? = null,
    @SerialName("review_result") val reviewResult: String? = null,
    @SerialName("invalid_reason") val invalidReason: String? = null,
    @SerialName("reject_confirmed_at") val rejectConfirmedAt: String? = null,
    @SerialName("settled_at") val settledAt: String? = null,
    @SerialName("submission") val submission: SubmissionPayload? = null,
    @SerialName("appeal") val appeal: AppealSubTaskData? = null
)
