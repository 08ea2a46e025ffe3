/*
 * Holds one task's detail record, decoded by kotlinx.serialization from JSON whose snake_case keys
 * are mapped to camelCase properties through @SerialName.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only taskId, title, description, unitPrice, remainingCount, deadlineAt and submitRequirement
 * lack defaults, so decoding fails if any of their keys is absent; every other key may be omitted
 * and falls back to null, empty text, an empty list, zero or false. Single and list image URL
 * fields are separate properties, and neither is filled from the other.
 */
@Serializable
data class TaskDetail(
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
    @SerialName("remaining_count") val remainingCount: Int,
    @SerialName("deadline_at") val deadlineAt: String,
    @SerialName("claim_deadline_at") val claimDeadlineAt: String? = null,
    @SerialName("submit_requirement") val submitRequirement: String,
    @SerialName("task_weight") val taskWeight: Int = 0,
    @SerialName("is_claim_closed") val isClaimClosed: Boolean = false,
    @SerialName("is_ended") val isEnded: Boolean = false,
    @SerialName("end_reason") val endReason: String? = null,
    @SerialName("view_count") val viewCount: Int = 0,
    @SerialName("is_favorited") val isFavorited: Boolean = false,
)
