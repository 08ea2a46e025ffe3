/*
 * Serializable record of an upload's id, url and status; when the JSON has no expires_at key,
 * expiresAt decodes to null.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteUploadData(
    val id: Int,
    val url: String,
    val status: String,
    @SerialName("expires_at") val expiresAt: String? = null
)
