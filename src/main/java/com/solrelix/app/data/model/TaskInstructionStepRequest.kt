/*
 * Serializable step payload pairing a description with TaskImageRef entries, empty by default.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TaskInstructionStepRequest(
    val description: String,
    val images: List<TaskImageRef> = emptyList()
)
