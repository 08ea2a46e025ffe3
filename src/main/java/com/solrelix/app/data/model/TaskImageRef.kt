/*
 * Refers to a task image by id and URL, read from snake_case keys; either is null when absent.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TaskImageRef(
    @SerialName("image_id") val imageId: Int? = null,
    @SerialName("image_url") val imageUrl: String? = null,
)
