/*
 * Holds the raw task-creation inputs as strings, plus instruction steps and uploaded image lists.
 */
package com.solrelix.app.ui

data class CreateTaskForm(
    val title: String = "",
    val description: String = "",
    val instructionSteps: List<TaskInstructionStepForm> = listOf(TaskInstructionStepForm()),
    val unitPrice: String = "",
    val totalCount: String = "",
    val claimDeadlineAt: String = "",
    val deadlineAt: String = "",
    val submitRequirement: String = "",
    val descriptionImages: List<UploadedTaskImage> = emptyList(),
    val requirementImages: List<UploadedTaskImage> = emptyList(),
)
