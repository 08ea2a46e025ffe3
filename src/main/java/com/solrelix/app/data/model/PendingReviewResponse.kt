/*
 * Serializable holder pairing a list of PendingReviewSubTask items with a separate total; nothing
 * here ties total to list.size.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PendingReviewResponse(
    val list: List<PendingReviewSubTask>,
    val total: Int
)
