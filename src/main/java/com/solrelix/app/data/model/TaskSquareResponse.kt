/*
 * Serializable response holding a list of task summaries and an integer total.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TaskSquareResponse(
    val list: List<TaskSummary>,
    val total: Int
)
