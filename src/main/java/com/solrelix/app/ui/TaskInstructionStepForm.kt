/*
 * An editable instruction step made of text plus uploaded images.
 */
package com.solrelix.app.ui

data class TaskInstructionStepForm(
    val description: String = "",
    val images: List<UploadedTaskImage> = emptyList()
) {
    /**
     * Text that is blank or whitespace-only, with no images attached, counts as empty.
     */
    val isEmpty: Boolean
        get() = description.isBlank() && images.isEmpty()
}
