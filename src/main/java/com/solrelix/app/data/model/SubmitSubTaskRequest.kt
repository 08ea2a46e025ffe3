package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for submitting a sub task.
 */
@Serializable
data class SubmitSubTaskRequest(
    @SerialName("submit_text") val submitText: String? = null,
    @SerialName("attachment_urls") val attachmentUrls: List<String> = emptyList(),
    @SerialName("attachment_url") val attachmentUrl: String? = null
)
