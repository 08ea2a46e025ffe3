/*
 * Holds the request body for updating a task, turned into JSON by kotlinx.serialization, with
 * snake_case wire names set through SerialName.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The image and step lists default to empty and both flags default to false, so callers can leave
 * them out. kotlinx Json drops default-valued fields from output unless encodeDefaults is on.
 */
@Serializable
data class UpdateTaskRequest(
    val title: String,
    val description: String,
    @SerialName("instruction_steps") val instructionSteps: List<TaskInstructionStepRequest> = emptyList(),
    @SerialName("description_images") val descriptionImages: List<TaskImageRef> = emptyList(),
    @SerialName("requirement_images") val requirementImages: List<TaskImageRef> = emptyList(),
    @SerialName("claim_deadline_at") val claimDeadlineAt: String,
    @SerialName("deadline_at") val deadlineAt: String,
    @SerialName("submit_requirement") val submitRequirement: String,
    @SerialName("need_auth") val needAuth: Boolean = false,
    val repeatable: Boolean = false,
)
