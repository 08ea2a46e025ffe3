package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payload for a task submission. submitText is serialized as submit_text.
 */
@Serializable
data class SubmissionPayload(
    @SerialName("submit_text") val submitText: String? = null,
    @SerialName("attachment_urls") val attachmentUrls: List<String> = emptyList(),
    @SerialName("attachment_url") val attachmentUrl: String? = null
)
