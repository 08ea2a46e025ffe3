/*
 * Decodes an uploaded image record from JSON; a missing expires_at field becomes null.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadImageData(
    val id: Int,
    val url: String,
    val status: String,
    @SerialName("expires_at") val expiresAt: String? = null
)
