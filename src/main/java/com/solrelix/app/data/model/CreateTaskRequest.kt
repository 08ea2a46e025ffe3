/*
 * Holds the JSON body sent to create a task, with every field encoded by kotlinx.serialization and
 * multi-word fields mapped to snake_case keys through @SerialName.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers may omit the image lists, the step list and both flags. Under kotlinx.serialization's
 * default Json setting, where encodeDefaults is off, fields left at those defaults are not written
 * to the output.
 */
@Serializable
data class CreateTaskRequest(
    val title: String,
    val description: String,
    @SerialName("instruction_steps") val instructionSteps: List<TaskInstructionStepRequest> = emptyList(),
    @SerialName("description_images") val descriptionImages: List<TaskImageRef> = emptyList(),
    @SerialName("requirement_images") val requirementImages: List<TaskImageRef> = emptyList(),
    @SerialName("unit_price") val unitPrice: Double,
    @SerialName("total_count") val totalCount: Int,
    @SerialName("claim_deadline_at") val claimDeadlineAt: String,
    @SerialName("deadline_at") val deadlineAt: String,
    @SerialName("submit_requirement") val submitRequirement: String,
    @SerialName("need_auth") val needAuth: Boolean = false,
    val repeatable: Boolean = false,
)
