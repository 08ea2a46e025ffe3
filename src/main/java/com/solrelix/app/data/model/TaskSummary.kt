/*
 * Holds one task list entry decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the JSON. Decoding fails if any of taskId, title,
 * unitPrice, remainingCount or deadlineAt is missing, since they have no defaults. Deadline fields
 * stay unparsed strings.
 */
@Serializable
data class TaskSummary(
    @SerialName("task_id") val taskId: Int,
    val title: String,
    val description: String = "",
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("publisher_nickname") val publisherNickname: String = "",
    @SerialName("unit_price") val unitPrice: Double,
    @SerialName("remaining_count") val remainingCount: Int,
    @SerialName("deadline_at") val deadlineAt: String,
    @SerialName("claim_deadline_at") val claimDeadlineAt: String? = null,
    @SerialName("task_weight") val taskWeight: Int = 0,
    @SerialName("publisher_avatar_url") val publisherAvatarUrl: String? = null,
    @SerialName("is_favorited") val isFavorited: Boolean = false,
    @SerialName("is_ended") val isEnded: Boolean = false,
    @SerialName("is_claim_closed") val isClaimClosed: Boolean = false,
    @SerialName("view_count") val viewCount: Int = 0,
)
