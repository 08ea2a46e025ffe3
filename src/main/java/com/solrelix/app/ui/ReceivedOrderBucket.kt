/*
 * Holds claimed sub-task orders with page number, total, more-available and loaded flags, and an
 * optional signature.
 */
package com.solrelix.app.ui

import com.solrelix.app.data.model.ClaimedSubTaskSummary

data class ReceivedOrderBucket(
    val orders: List<ClaimedSubTaskSummary> = emptyList(),
    val page: Int = 1,
    val total: Int = 0,
    val hasMore: Boolean = false,
    val hasLoaded: Boolean = false,
    val signature: TabSignature? = null,
)
