/*
 * Helpers that derive new UI state from old state. A list search moves through searching, then
 * loaded or failed, with appended adding later pages. The create-task form's images are chosen by
 * target, and server results are mapped into UI models. Countdowns and buckets are looked up with
 * fallbacks, and constants name the form fields.
 */
package com.solrelix.app.ui

import com.solrelix.app.data.model.CreateTaskData
import com.solrelix.app.data.model.TaskInstructionStep
import com.solrelix.app.data.model.UploadImageData

const val FIELD_CLAIM_DEADLINE = "claimDeadlineAt"
const val FIELD_DEADLINE = "deadlineAt"
const val FIELD_DESCRIPTION = "description"
const val FIELD_INSTRUCTION_STEPS = "instructionSteps"
const val FIELD_SUBMIT_REQUIREMENT = "submitRequirement"
const val FIELD_TITLE = "title"
const val FIELD_TOTAL_COUNT = "totalCount"
const val FIELD_UNIT_PRICE = "unitPrice"
const val MAX_TASK_DESCRIPTION_IMAGES = 3
const val MAX_TASK_IMAGES = 6
const val MAX_TASK_INSTRUCTION_STEPS = 5
const val MAX_TASK_STEP_IMAGES = 3
const val ORDERS_SEARCH_ROUTE = "orders_search"
const val PUBLISHED_SEARCH_ROUTE = "published_search"
const val TASK_SEARCH_ROUTE = "task_search"

/**
 * Clears results and paging and sets isLoading, but leaves keyword alone; loaded or failed sets it
 * when the call returns.
 */
fun <T> ListSearchState<T>.searching(): ListSearchState<T> =
    copy(
        results = emptyList(),
        page = 1,
        total = 0,
        hasMore = false,
        isLoading = true,
        isLoadingMore = false,
        error = null
    )

/**
 * Always resets to page 1, and hasMore follows the count: 20 items of 45 gives true, 45 of 45
 * gives false.
 */
fun <T> ListSearchState<T>.loaded(
    keyword: String,
    list: List<T>,
    total: Int
): ListSearchState<T> =
    copy(
        keyword = keyword,
        results = list,
        page = 1,
        total = total,
        hasMore = list.size < total,
        isLoading = false,
        isLoadingMore = false,
        error = null
    )

/**
 * A zero pageSize stops paging even if merged is short of total; isLoading is left unchanged.
 */
fun <T> ListSearchState<T>.appended(
    merged: List<T>,
    total: Int,
    page: Int,
    pageSize: Int
): ListSearchState<T> =
    copy(
        results = merged,
        page = page,
        total = total,
        hasMore = merged.size < total && pageSize > 0,
        isLoadingMore = false
    )

/**
 * page is left unchanged; only results, counts and flags are cleared.
 */
fun <T> ListSearchState<T>.failed(keyword: String, message: String): ListSearchState<T> =
    copy(
        keyword = keyword,
        results = emptyList(),
        total = 0,
        hasMore = false,
        isLoading = false,
        isLoadingMore = false,
        error = message
    )

/**
 * A null or unknown route value falls back to Following.
 */
fun userRelationTypeFromRoute(value: String?): UserRelationType =
    UserRelationType.entries.firstOrNull { it.routeValue == value } ?: UserRelationType.Following

/**
 * Tells whether the description has its own text rather than repeating the steps. Empty text gives
 * false, and any text with no steps gives true. With one step whose text matches, it gives false.
 * With steps "A" and "B", the description "1. A\n\n2. B" gives false and anything else gives true.
 */
fun hasIndependentTaskDescription(
    description: String,
    steps: List<TaskInstructionStep>
): Boolean {
    val trimmedDescription = description.trim()
    if (trimmedDescription.isEmpty() || steps.isEmpty()) {
        return trimmedDescription.isNotEmpty()
    }
    if (steps.size == 1 && trimmedDescription == steps.first().description.trim()) {
        return false
    }
    val legacyDescription = steps.mapIndexed { index, step ->
        "${index + 1}. ${step.description.trim()}"
    }.joinToString("\n\n")
    return trimmedDescription != legacyDescription
}

/**
 * Every target other than Description maps to requirementImages, here and in withImagesFor.
 */
fun CreateTaskForm.imagesFor(target: ImageTarget): List<UploadedTaskImage> =
    if (target == ImageTarget.Description) descriptionImages else requirementImages

fun CreateTaskForm.withImagesFor(
    target: ImageTarget,
    images: List<UploadedTaskImage>
): CreateTaskForm =
    if (target == ImageTarget.Description) {
        copy(descriptionImages = images)
    } else {
        copy(requirementImages = images)
    }

/**
 * Description allows 3 images; every other target allows 6.
 */
fun maxImagesFor(target: ImageTarget): Int =
    if (target == ImageTarget.Description) MAX_TASK_DESCRIPTION_IMAGES else MAX_TASK_IMAGES

fun UploadImageData.toTaskImage(): UploadedTaskImage =
    UploadedTaskImage(id = id, url = url, status = status, expiresAt = expiresAt)

/**
 * Sets status "bound" and clears expiresAt on step images and requirement images;
 * descriptionImages are returned unchanged.
 */
fun CreateTaskForm.markImagesBound(): CreateTaskForm =
    copy(
        instructionSteps = instructionSteps.map { step ->
            step.copy(images = step.images.map { it.copy(status = "bound", expiresAt = null) })
        },
        requirementImages = requirementImages.map { it.copy(status = "bound", expiresAt = null) }
    )

val ALL_CREATE_TASK_FIELDS: Set<String> = setOf(
    FIELD_TITLE,
    FIELD_DESCRIPTION,
    FIELD_INSTRUCTION_STEPS,
    FIELD_UNIT_PRICE,
    FIELD_TOTAL_COUNT,
    FIELD_CLAIM_DEADLINE,
    FIELD_DEADLINE,
    FIELD_SUBMIT_REQUIREMENT
)

/**
 * When taskNo is null the id stands in as text, so taskId 42 gives "42".
 */
fun CreateTaskData.toFeedback(snapshot: CreateTaskForm): CreatedTaskFeedback =
    CreatedTaskFeedback(
        taskId = taskId,
        taskNo = taskNo ?: taskId.toString(),
        orderId = orderId,
        orderNo = orderNo,
        taskAmount = taskAmount,
        platformFeeAmount = platformFeeAmount,
        totalAmount = totalAmount,
        orderStatus = orderStatus,
        paymentMethod = paymentMethod,
        availablePaymentMethods = availablePaymentMethods,
        paymentExpireAt = paymentExpireAt,
        paymentRemainingSeconds = paymentRemainingSeconds,
        paidAt = paidAt,
        checkoutUrl = checkoutUrl,
        snapshot = snapshot
    )

/**
 * A countdown is used only when it belongs to taskId; a countdown for another task falls back.
 */
fun secondsFor(countdown: PaymentCountdown?, taskId: Int, fallback: Long?): Long? =
    if (countdown != null && countdown.taskId == taskId) countdown.remainingSeconds else fallback

/**
 * A map entry wins over fallback, which is used only when subTaskId has no entry.
 */
fun reviewSecondsFor(countdowns: Map<Int, Long>, subTaskId: Int, fallback: Long?): Long? =
    countdowns[subTaskId] ?: fallback

/**
 * A missing bucket gives a new empty bucket, and the map is left unchanged.
 */
fun MainUiState.taskFeedBucket(sort: TaskSquareSort = taskFeedSort): TaskFeedBucket =
    taskFeedBuckets[sort.apiValue] ?: TaskFeedBucket()

fun MainUiState.publishedTaskBucket(tab: String = publishedTaskTab): PublishedTaskBucket =
    publishedTaskBuckets[tab] ?: PublishedTaskBucket()

fun MainUiState.receivedOrderBucket(status: String = receivedOrderStatus): ReceivedOrderBucket =
    receivedOrderBuckets[status] ?: ReceivedOrderBucket()
