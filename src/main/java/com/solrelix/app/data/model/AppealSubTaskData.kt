/*
 * Holds one appeal subtask as decoded from JSON, mapping snake_case keys onto camelCase
 * properties.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if appeal_id or status is missing, since they have no defaults; other absent keys
 * become null, and support_contact becomes an empty string.
 */
@Serializable
data class AppealSubTaskData(
    @SerialName("appeal_id") val appealId: Int,
    @SerialName("appeal_no") val appealNo: String? = null,
    val status: String,
    @SerialName("appeal_reason") val appealReason: String? = null,
    @SerialName("appeal_result") val appealResult: String? = null,
    @SerialName("result_reason") val resultReason: String? = null,
    @SerialName("support_contact") val supportContact: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("handled_at") val handledAt: String? = null,
)
