/*
 * Holds one submitted sub-task awaiting review, decoded from JSON whose snake_case keys map to
 * these properties by @SerialName.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The six non-null fields without defaults must appear in the JSON or decoding fails; the rest
 * default to null when their keys are missing, and the timestamps stay unparsed strings.
 */
@Serializable
data class PendingReviewSubTask(
    @SerialName("sub_task_id")
    val subTaskId: Int,
    @SerialName("sub_task_no")
    val subTaskNo: String,
    @SerialName("task_id")
    val taskId: Int,
    @SerialName("task_title")
    val taskTitle: String,
    @SerialName("claimer_user_id")
    val claimerUserId: Int,
    @SerialName("claimer_nickname")
    val claimerNickname: String,
    @SerialName("claimer_avatar_url")
    val claimerAvatarUrl: String? = null,
    @SerialName("submitted_at")
    val submittedAt: String? = null,
    @SerialName("review_deadline_at")
    val reviewDeadlineAt: String? = null,
    @SerialName("review_remaining_seconds")
    val reviewRemainingSeconds: Long? = null,
    val submission: SubmissionPayload? = null,
)
