/*
 * Collects an optional error string for each task-creation field, where null means that field has
 * no error. Two derived properties summarise the set without storing extra state.
 */
package com.solrelix.app.ui

data class CreateTaskErrors(
    val title: String? = null,
    val description: String? = null,
    val instructionSteps: String? = null,
    val unitPrice: String? = null,
    val totalCount: String? = null,
    val claimDeadlineAt: String? = null,
    val deadlineAt: String? = null,
    val submitRequirement: String? = null,
) {
    /**
     * True when at least one of the eight fields is non-null, so an all-default instance gives
     * false.
     */
    val hasAny: Boolean
        get() = listOf(
            title,
            description,
            instructionSteps,
            unitPrice,
            totalCount,
            claimDeadlineAt,
            deadlineAt,
            submitRequirement,
        ).any { it != null }

    /**
     * Checks fields in declaration order and returns the first non-null one's name; with unitPrice
     * and deadlineAt both set it gives "unitPrice". Returns null when nothing is set.
     */
    val firstErrorField: String?
        get() = when {
            title != null -> "title"
            description != null -> "description"
            instructionSteps != null -> "instructionSteps"
            unitPrice != null -> "unitPrice"
            totalCount != null -> "totalCount"
            claimDeadlineAt != null -> "claimDeadlineAt"
            deadlineAt != null -> "deadlineAt"
            submitRequirement != null -> "submitRequirement"
            else -> null
        }
}
