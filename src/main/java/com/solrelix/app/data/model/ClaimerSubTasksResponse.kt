/*
 * Serializable response holding a list of claimed subtask summaries plus an integer total.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ClaimerSubTasksResponse(
    val list: List<ClaimedSubTaskSummary>,
    val total: Int
)
