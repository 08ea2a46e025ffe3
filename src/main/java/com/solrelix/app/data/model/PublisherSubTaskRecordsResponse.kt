/*
 * Decodes a list of PublisherSubTaskRecord entries plus an Int total; both keys must be present in
 * the input.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PublisherSubTaskRecordsResponse(
    val list: List<PublisherSubTaskRecord>,
    val total: Int
)
