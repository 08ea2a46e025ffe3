/*
 * Holds one decoded announcement; a missing priority becomes 0 and a missing created_at becomes
 * null.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Announcement(
    val id: Int,
    val title: String,
    val content: String,
    val priority: Int = 0,
    @SerialName("created_at") val createdAt: String? = null
)
