/*
 * Serializable pair of a task_id and a favorited flag; the flag decodes to false when is_favorited
 * is missing from the JSON.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteStatusData(
    @SerialName("task_id") val taskId: Int,
    @SerialName("is_favorited") val isFavorited: Boolean = false
)
