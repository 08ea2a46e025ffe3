/*
 * Serializes feedback text as a JSON object with a single content field.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserFeedbackRequest(
    val content: String
)
