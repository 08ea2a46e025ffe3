/*
 * Serializable instruction step; imageUrls maps to JSON key image_urls, empty when absent.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TaskInstructionStep(
    val description: String,
    @SerialName("image_urls")
    val imageUrls: List<String> = emptyList()
)
