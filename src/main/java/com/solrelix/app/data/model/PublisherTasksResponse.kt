/*
 * Pairs a list of task summaries with a separately decoded total; both keys are required.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PublisherTasksResponse(
    val list: List<PublisherTaskSummary>,
    val total: Int,
)
