/*
 * Serializable request body that carries one required reason string, with no other fields.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CloseTaskRequest(
    val reason: String
)
