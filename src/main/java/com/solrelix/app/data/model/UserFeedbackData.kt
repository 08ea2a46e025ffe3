/*
 * Decodes a feedback entry from JSON, mapping the snake_case keys feedback_id and created_at.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserFeedbackData(
    @SerialName("feedback_id") val feedbackId: Int,
    val content: String,
    @SerialName("created_at") val createdAt: String
)
