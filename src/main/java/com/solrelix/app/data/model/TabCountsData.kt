/*
 * Holds the published and received count maps, each keyed by string and empty when missing from
 * serialized input.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TabCountsData(
    val published: Map<String, TabCountData> = emptyMap(),
    val received: Map<String, TabCountData> = emptyMap(),
)
