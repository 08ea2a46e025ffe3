// A stand-in for the task-bounty backend, for tests and the start command: tasks (quote, create,
// payment, square, detail, favorites, edit, close, refund, delete), sub-tasks (claim, submit,
// cancel, review, reject, appeal) and the tab counts.
//
// Task statuses (the publisher's tabs): "pending_payment", "published", "completed" (every slot
// approved) and "closed" (closed by the publisher, past its deadline, or its payment cancelled or
// timed out); the tabs "pending_review" and "appealed" hold the tasks with a sub-task in that
// status, "ended" is completed + closed and "all" is every task.
package com.solrelix.stub

import com.solrelix.app.data.model.AppealSubTaskData
import com.solrelix.app.data.model.AppealSubTaskRequest
import com.solrelix.app.data.model.ClaimTaskData
import com.solrelix.app.data.model.ClaimedSubTaskSummary
import com.solrelix.app.data.model.ClaimerSubTasksResponse
import com.solrelix.app.data.model.CloseTaskRequest
import com.solrelix.app.data.model.CreateTaskData
import com.solrelix.app.data.model.CreateTaskQuoteData
import com.solrelix.app.data.model.CreateTaskRequest
import com.solrelix.app.data.model.FavoriteStatusData
import com.solrelix.app.data.model.PendingReviewResponse
import com.solrelix.app.data.model.PendingReviewSubTask
import com.solrelix.app.data.model.PublisherSubTaskRecord
import com.solrelix.app.data.model.PublisherSubTaskRecordsResponse
import com.solrelix.app.data.model.PublisherTaskAmounts
import com.solrelix.app.data.model.PublisherTaskDetail
import com.solrelix.app.data.model.PublisherTaskProgress
import com.solrelix.app.data.model.PublisherTaskSummary
import com.solrelix.app.data.model.PublisherTasksResponse
import com.solrelix.app.data.model.RefundRequest
import com.solrelix.app.data.model.ReviewRejectRequest
import com.solrelix.app.data.model.StatusData
import com.solrelix.app.data.model.SubmissionPayload
import com.solrelix.app.data.model.SubmitSubTaskRequest
import com.solrelix.app.data.model.TabCountData
import com.solrelix.app.data.model.TabCountsData
import com.solrelix.app.data.model.TaskDetail
import com.solrelix.app.data.model.TaskImageRef
import com.solrelix.app.data.model.TaskInstructionStep
import com.solrelix.app.data.model.TaskInstructionStepRequest
import com.solrelix.app.data.model.TaskSquareResponse
import com.solrelix.app.data.model.TaskSummary
import com.solrelix.app.data.model.UpdateTaskRequest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** Sub-task statuses that hold one of the task's slots. */
private val SLOT_STATUSES = setOf("pending_submit", "pending_review", "rejected_pending_confirm", "appealed", "approved")
/** Sub-task statuses still waiting for someone to act. */
private val ACTIVE_STATUSES = setOf("pending_submit", "pending_review", "rejected_pending_confirm", "appealed")
private val SUB_TASK_STATUSES = SLOT_STATUSES + setOf("ended", "invalid")
private val PUBLISHED_TABS = listOf("pending_payment", "published", "pending_review", "appealed", "completed", "closed")
private val RECEIVED_TABS = listOf("pending_submit", "pending_review", "rejected_pending_confirm", "appealed", "approved", "closed")
private val SQUARE_SORTS = setOf("weight", "created_at", "price", "view_count", "remaining_count")

// ---- what a task's state is ----

internal fun StandInStore.subTasksOf(task: TaskRecord) = subTasks.values.filter { it.taskId == task.id }

fun StandInStore.remainingCount(task: TaskRecord): Int =
    (task.totalCount - task.refundedCount - subTasksOf(task).count { it.status in SLOT_STATUSES }).coerceAtLeast(0)

/**
 * Why the task is over, or null while it runs: "payment_cancelled", "payment_timeout",
 * "closed_by_publisher", "completed" or "expired".
 */
fun StandInStore.endReason(task: TaskRecord): String? = when {
    task.orderStatus == "cancelled" -> "payment_cancelled"
    task.orderStatus == "closed" -> "payment_timeout"
    task.orderStatus != "paid" -> null
    task.closedAt != null -> "closed_by_publisher"
    subTasksOf(task).count { it.status == "approved" } >= task.totalCount -> "completed"
    !now().isBefore(task.deadlineAt) -> "expired"
    else -> null
}

fun StandInStore.isClaimClosed(task: TaskRecord): Boolean =
    task.orderStatus != "paid" || endReason(task) != null || !now().isBefore(task.claimDeadlineAt) || task.refundedCount > 0

fun StandInStore.taskStatus(task: TaskRecord): String = when {
    task.orderStatus == "pending_payment" -> "pending_payment"
    else -> when (endReason(task)) {
        null -> "published"
        "completed" -> "completed"
        else -> "closed"
    }
}

private fun StandInStore.inTab(task: TaskRecord, tab: String): Boolean = when (tab) {
    "all" -> true
    "pending_review", "appealed" -> subTasksOf(task).any { it.status == tab }
    "ended" -> taskStatus(task) in setOf("completed", "closed")
    else -> taskStatus(task) == tab
}

/** The unclaimed remainder can be refunded once claiming is over (closed or past its deadline). */
private fun TaskRecord.refundAvailableAt(): LocalDateTime = closedAt ?: claimDeadlineAt

/** The unclaimed slots' principal plus the platform fee paid on it, when refundable now. */
private fun StandInStore.refundableAmount(task: TaskRecord): Double {
    if (task.orderStatus != "paid" || now().isBefore(task.refundAvailableAt())) return 0.0
    val slots = remainingCount(task)
    val amount = money(slots * task.unitPrice * (1 + settings.platformFeeRate / 100))
    return minOf(amount, money(task.totalAmount - task.refundedAmount))
}

private fun TaskRecord.coverUrl() = descriptionImageUrls.firstOrNull() ?: steps.firstNotNullOfOrNull { it.imageUrls.firstOrNull() }

private fun StandInStore.taskOr404(taskId: Int) = tasks[taskId]?.takeIf { !it.deleted } ?: throw ApiError(404, "任务不存在")

/** Unpaid tasks are seen by their publisher only. */
private fun StandInStore.visibleTask(caller: UserRecord?, taskId: Int): TaskRecord {
    val task = taskOr404(taskId)
    if (task.orderStatus != "paid" && task.publisherId != caller?.id) throw ApiError(404, "任务不存在")
    return task
}

private fun StandInStore.ownTask(user: UserRecord, taskId: Int): TaskRecord {
    val task = taskOr404(taskId)
    if (task.publisherId != user.id) throw ApiError(403, "无权操作该任务")
    return task
}

private fun StandInStore.summary(task: TaskRecord, caller: UserRecord?): TaskSummary {
    val publisher = users.getValue(task.publisherId)
    return TaskSummary(
        taskId = task.id,
        title = task.title,
        description = task.description,
        coverUrl = task.coverUrl(),
        publisherNickname = publisher.nickname,
        unitPrice = task.unitPrice,
        remainingCount = remainingCount(task),
        deadlineAt = task.deadlineAt.text(),
        claimDeadlineAt = task.claimDeadlineAt.text(),
        taskWeight = task.weight,
        publisherAvatarUrl = publisher.avatarUrl,
        isFavorited = caller != null && task.id in caller.favorites,
        isEnded = endReason(task) != null,
        isClaimClosed = isClaimClosed(task),
        viewCount = task.viewCount,
    )
}

private fun TaskRecord.instructionSteps() = steps.map { TaskInstructionStep(it.description, it.imageUrls) }

private fun StandInStore.detail(task: TaskRecord, caller: UserRecord?): TaskDetail {
    val publisher = users.getValue(task.publisherId)
    return TaskDetail(
        taskId = task.id,
        taskNo = task.taskNo,
        title = task.title,
        description = task.description,
        instructionSteps = task.instructionSteps(),
        coverUrl = task.coverUrl(),
        publisherUserId = publisher.id,
        publisherNickname = publisher.nickname,
        publisherAvatarUrl = publisher.avatarUrl,
        createdAt = task.createdAt.text(),
        descriptionImageUrl = task.descriptionImageUrls.firstOrNull(),
        requirementImageUrl = task.requirementImageUrls.firstOrNull(),
        descriptionImageUrls = task.descriptionImageUrls,
        requirementImageUrls = task.requirementImageUrls,
        unitPrice = task.unitPrice,
        remainingCount = remainingCount(task),
        deadlineAt = task.deadlineAt.text(),
        claimDeadlineAt = task.claimDeadlineAt.text(),
        submitRequirement = task.submitRequirement,
        taskWeight = task.weight,
        isClaimClosed = isClaimClosed(task),
        isEnded = endReason(task) != null,
        endReason = endReason(task),
        viewCount = task.viewCount,
        isFavorited = caller != null && task.id in caller.favorites,
    )
}

private fun StandInStore.paymentData(task: TaskRecord): CreateTaskData {
    val pending = task.orderStatus == "pending_payment"
    return CreateTaskData(
        taskId = task.id,
        taskNo = task.taskNo,
        orderId = task.orderId,
        orderNo = task.orderNo,
        taskAmount = task.taskAmount,
        platformFeeAmount = task.platformFeeAmount,
        totalAmount = task.totalAmount,
        orderStatus = task.orderStatus,
        paymentMethod = task.paymentMethod,
        availablePaymentMethods = settings.paymentMethods,
        paymentExpireAt = if (pending) task.paymentExpireAt.text() else null,
        paymentRemainingSeconds = if (pending) secondsUntil(task.paymentExpireAt) else null,
        paidAt = task.paidAt?.text(),
        checkoutUrl = if (pending) task.checkoutUrl else null,
    )
}

private class Progress(val subs: List<SubTaskRecord>, val remaining: Int) {
    fun count(status: String) = subs.count { it.status == status }
    val claimed = subs.count { it.status in SLOT_STATUSES }
    val submitted = subs.count { it.submittedAt != null }
    val rejected = subs.count { it.reviewResult == "rejected" }
    val rejectedEnded = subs.count { it.status == "ended" }
}

private fun StandInStore.progress(task: TaskRecord) = Progress(subTasksOf(task), remainingCount(task))

private fun StandInStore.publisherSummary(task: TaskRecord): PublisherTaskSummary {
    val p = progress(task)
    val pending = task.orderStatus == "pending_payment"
    val paid = task.orderStatus == "paid"
    return PublisherTaskSummary(
        taskId = task.id,
        title = task.title,
        description = task.description,
        isClaimClosed = isClaimClosed(task),
        isEnded = endReason(task) != null,
        endReason = endReason(task),
        totalCount = task.totalCount,
        claimedCount = p.claimed,
        submittedCount = p.submitted,
        pendingReviewCount = p.count("pending_review"),
        approvedCount = p.count("approved"),
        rejectedCount = p.rejected,
        rejectedPendingConfirmCount = p.count("rejected_pending_confirm"),
        rejectedEndedCount = p.rejectedEnded,
        remainingCount = p.remaining,
        invalidCount = p.count("invalid"),
        appealCount = p.count("appealed"),
        refundableAmount = refundableAmount(task),
        isCancelled = task.orderStatus == "cancelled" || task.orderStatus == "closed",
        orderStatus = task.orderStatus,
        orderNo = task.orderNo,
        paymentMethod = task.paymentMethod,
        availablePaymentMethods = settings.paymentMethods,
        paymentExpireAt = if (pending) task.paymentExpireAt.text() else null,
        paymentRemainingSeconds = if (pending) secondsUntil(task.paymentExpireAt) else null,
        paidAt = task.paidAt?.text(),
        refundAvailableAt = if (paid) task.refundAvailableAt().text() else null,
        refundRemainingSeconds = if (paid) secondsUntil(task.refundAvailableAt()) else null,
    )
}

private fun StandInStore.publisherDetail(task: TaskRecord): PublisherTaskDetail {
    val s = publisherSummary(task)
    val d = detail(task, users[task.publisherId])
    return PublisherTaskDetail(
        taskId = task.id,
        taskNo = task.taskNo,
        title = task.title,
        description = task.description,
        instructionSteps = d.instructionSteps,
        coverUrl = d.coverUrl,
        publisherUserId = d.publisherUserId,
        publisherNickname = d.publisherNickname,
        publisherAvatarUrl = d.publisherAvatarUrl,
        createdAt = d.createdAt,
        descriptionImageUrl = d.descriptionImageUrl,
        requirementImageUrl = d.requirementImageUrl,
        descriptionImageUrls = d.descriptionImageUrls,
        requirementImageUrls = d.requirementImageUrls,
        unitPrice = task.unitPrice,
        totalCount = task.totalCount,
        claimDeadlineAt = d.claimDeadlineAt,
        deadlineAt = d.deadlineAt,
        submitRequirement = task.submitRequirement,
        taskWeight = task.weight,
        isClaimClosed = s.isClaimClosed,
        isEnded = s.isEnded,
        endReason = s.endReason,
        isCancelled = s.isCancelled,
        orderStatus = s.orderStatus,
        orderNo = s.orderNo,
        paymentMethod = s.paymentMethod,
        availablePaymentMethods = s.availablePaymentMethods,
        paymentExpireAt = s.paymentExpireAt,
        paymentRemainingSeconds = s.paymentRemainingSeconds,
        paidAt = s.paidAt,
        refundAvailableAt = s.refundAvailableAt,
        refundRemainingSeconds = s.refundRemainingSeconds,
        viewCount = task.viewCount,
        progress = PublisherTaskProgress(
            claimedCount = s.claimedCount,
            submittedCount = s.submittedCount,
            pendingReviewCount = s.pendingReviewCount,
            approvedCount = s.approvedCount,
            rejectedCount = s.rejectedCount,
            rejectedPendingConfirmCount = s.rejectedPendingConfirmCount,
            rejectedEndedCount = s.rejectedEndedCount,
            remainingCount = s.remainingCount,
            invalidCount = s.invalidCount,
        ),
        amounts = PublisherTaskAmounts(
            totalTaskAmount = task.taskAmount,
            platformFeeAmount = task.platformFeeAmount,
            paidAmount = if (task.orderStatus == "paid") task.totalAmount else 0.0,
            settledAmount = money(subTasksOf(task).filter { it.status == "approved" }.sumOf { it.rewardAmount }),
            refundedAmount = task.refundedAmount,
            refundableAmount = s.refundableAmount,
        ),
    )
}

private fun StandInStore.taskStatusData(task: TaskRecord, sub: SubTaskRecord? = null) = StatusData(
    taskId = task.id,
    subTaskId = sub?.id,
    orderStatus = task.orderStatus,
    isClaimClosed = isClaimClosed(task),
    isEnded = endReason(task) != null,
    isCancelled = task.orderStatus == "cancelled" || task.orderStatus == "closed",
    endReason = endReason(task),
    remainingCount = remainingCount(task),
    subTaskStatus = sub?.status,
)

// ---- creating, paying and editing tasks ----

/** Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", ISO "T" forms (zone suffix ignored) or a bare date (end of that day). */
internal fun parseTime(raw: String, label: String): LocalDateTime {
    val value = raw.trim().replace('T', ' ').substringBefore('.')
    val patterns = listOf("yyyy-MM-dd HH:mm:ss" to 19, "yyyy-MM-dd HH:mm" to 16)
    for ((pattern, length) in patterns) {
        if (value.length < length) continue
        runCatching { return LocalDateTime.parse(value.take(length), DateTimeFormatter.ofPattern(pattern)) }
    }
    runCatching { return LocalDate.parse(value).atTime(LocalTime.of(23, 59, 59)) }
    throw ApiError(400, "${label}格式无效")
}

private class TaskFields(
    val title: String,
    val description: String,
    val steps: List<Pair<String, List<UploadRecord>>>,
    val descriptionImages: List<UploadRecord>,
    val requirementImages: List<UploadRecord>,
    val claimDeadlineAt: LocalDateTime,
    val deadlineAt: LocalDateTime,
    val submitRequirement: String,
)

private fun StandInStore.resolveImages(user: UserRecord, refs: List<TaskImageRef>): List<UploadRecord> = refs.map { ref ->
    val upload = ref.imageId?.let { uploads[it] } ?: ref.imageUrl?.let { uploadForUrl(it) }
    upload?.takeIf { it.ownerId == user.id } ?: throw ApiError(400, "图片不存在或已过期，请重新上传")
}

private fun StandInStore.checkTask(
    user: UserRecord,
    title: String,
    description: String,
    steps: List<TaskInstructionStepRequest>,
    descriptionImages: List<TaskImageRef>,
    requirementImages: List<TaskImageRef>,
    claimDeadlineAt: String,
    deadlineAt: String,
    submitRequirement: String,
): TaskFields {
    val s = settings
    val name = title.trim()
    if (name.isEmpty()) throw ApiError(400, "请填写任务标题")
    if (name.length > s.maxTitleLength) throw ApiError(400, "任务标题不能超过 ${s.maxTitleLength} 个字")
    if (description.isBlank() && steps.isEmpty()) throw ApiError(400, "请填写任务描述")
    if (steps.size > s.maxInstructionSteps) throw ApiError(400, "操作步骤最多 ${s.maxInstructionSteps} 步")
    steps.forEachIndexed { index, step ->
        if (step.description.isBlank()) throw ApiError(400, "请填写第 ${index + 1} 步的说明")
        if (step.images.size > s.maxStepImages) throw ApiError(400, "每个步骤最多 ${s.maxStepImages} 张图片")
    }
    if (descriptionImages.size > s.maxDescriptionImages) throw ApiError(400, "描述图片最多 ${s.maxDescriptionImages} 张")
    if (requirementImages.size > s.maxRequirementImages) throw ApiError(400, "要求图片最多 ${s.maxRequirementImages} 张")
    val claimDeadline = parseTime(claimDeadlineAt, "领取截止时间")
    val deadline = parseTime(deadlineAt, "任务截止时间")
    if (!claimDeadline.isAfter(now())) throw ApiError(400, "领取截止时间必须晚于当前时间")
    if (deadline.isBefore(claimDeadline)) throw ApiError(400, "任务截止时间不能早于领取截止时间")
    if (submitRequirement.isBlank()) throw ApiError(400, "请填写提交要求")
    return TaskFields(
        title = name,
        description = description.trim(),
        steps = steps.map { it.description.trim() to resolveImages(user, it.images) },
        descriptionImages = resolveImages(user, descriptionImages),
        requirementImages = resolveImages(user, requirementImages),
        claimDeadlineAt = claimDeadline,
        deadlineAt = deadline,
        submitRequirement = submitRequirement.trim(),
    )
}

private fun StandInStore.apply(task: TaskRecord, fields: TaskFields, needAuth: Boolean, repeatable: Boolean) {
    fun bind(list: List<UploadRecord>) = list.map { upload ->
        upload.status = "bound"
        upload.expiresAt = null
        uploadUrl(upload)
    }
    task.title = fields.title
    task.description = fields.description
    task.steps = fields.steps.map { (text, images) -> StepRecord(text, bind(images)) }
    task.descriptionImageUrls = bind(fields.descriptionImages)
    task.requirementImageUrls = bind(fields.requirementImages)
    task.claimDeadlineAt = fields.claimDeadlineAt
    task.deadlineAt = fields.deadlineAt
    task.submitRequirement = fields.submitRequirement
    task.needAuth = needAuth
    task.repeatable = repeatable
    task.updatedAt = now()
}

private class Price(val taskAmount: Double, val fee: Double, val total: Double)

private fun StandInStore.price(request: CreateTaskRequest): Price {
    val s = settings
    if (request.unitPrice < s.minUnitPrice || request.unitPrice > s.maxUnitPrice || !hasAtMostTwoDecimals(request.unitPrice)) {
        throw ApiError(400, "单价需在 ¥%.2f - ¥%.2f 之间，最多两位小数".format(s.minUnitPrice, s.maxUnitPrice))
    }
    if (request.totalCount !in 1..s.maxTotalCount) throw ApiError(400, "任务数量需在 1 - ${s.maxTotalCount} 之间")
    val amount = money(request.unitPrice * request.totalCount)
    val fee = money(amount * s.platformFeeRate / 100)
    return Price(amount, fee, money(amount + fee))
}

private fun paymentMethodOf(raw: String?): String? = when (raw?.trim()) {
    null, "" -> null
    "wallet", "wallet_balance" -> "wallet_balance"
    else -> raw.trim()
}

/** The suggested method is the wallet when it covers the total, otherwise the external one. */
fun StandInStore.quoteTask(user: UserRecord, request: CreateTaskRequest): CreateTaskQuoteData {
    val price = price(request)
    return CreateTaskQuoteData(
        taskAmount = price.taskAmount,
        platformFeeAmount = price.fee,
        totalAmount = price.total,
        paymentMethod = if (user.balance >= price.total) "wallet_balance" else "zpay_alipay",
        availablePaymentMethods = settings.paymentMethods,
    )
}

private fun StandInStore.payFromWallet(user: UserRecord, task: TaskRecord) {
    user.balance = money(user.balance - task.totalAmount)
    record(user, "publisher_payment", task.id, -task.totalAmount, "发布任务：${task.title}")
    task.orderStatus = "paid"
    task.paymentMethod = "wallet_balance"
    task.paidAt = now()
    task.checkoutUrl = null
    task.updatedAt = now()
}

private fun StandInStore.startCheckout(task: TaskRecord) {
    task.paymentMethod = "zpay_alipay"
    task.checkoutUrl = "${settings.checkoutUrlBase}?order_no=${task.orderNo}"
    task.updatedAt = now()
}

private const val INSUFFICIENT_BALANCE = "钱包余额不足，请先充值或选择支付宝支付"

/**
 * [paymentMethod] is the body's optional "payment_method" (not a CreateTaskRequest field):
 * "wallet_balance" (or "wallet") pays at once from the balance and refuses, storing nothing, when
 * it is short; "zpay_alipay" leaves the order pending with a checkout URL; none leaves the order
 * pending for payPublisherTask or the checkout call. Pending orders expire after the payment window.
 */
fun StandInStore.createTask(user: UserRecord, request: CreateTaskRequest, paymentMethod: String?): CreateTaskData {
    val method = paymentMethodOf(paymentMethod)
    if (method != null && method !in settings.paymentMethods) throw ApiError(400, "不支持的支付方式")
    val price = price(request)
    val fields = checkTask(
        user, request.title, request.description, request.instructionSteps, request.descriptionImages,
        request.requirementImages, request.claimDeadlineAt, request.deadlineAt, request.submitRequirement,
    )
    if (method == "wallet_balance" && user.balance < price.total) throw ApiError(400, INSUFFICIENT_BALANCE)
    val id = nextId()
    val now = now()
    val task = TaskRecord(
        id = id,
        taskNo = number("T", id),
        publisherId = user.id,
        unitPrice = request.unitPrice,
        totalCount = request.totalCount,
        createdAt = now,
        orderId = nextId(),
        orderNo = number("P", id),
        taskAmount = price.taskAmount,
        platformFeeAmount = price.fee,
        totalAmount = price.total,
        paymentExpireAt = now.plus(settings.paymentWindow),
    )
    apply(task, fields, request.needAuth, request.repeatable)
    tasks[id] = task
    when (method) {
        "wallet_balance" -> payFromWallet(user, task)
        "zpay_alipay" -> startCheckout(task)
    }
    return paymentData(task)
}

private fun StandInStore.pendingOrder(user: UserRecord, taskId: Int): TaskRecord {
    val task = ownTask(user, taskId)
    when (task.orderStatus) {
        "pending_payment" -> return task
        "paid" -> throw ApiError(409, "任务已支付")
        "cancelled" -> throw ApiError(409, "订单已取消")
        else -> throw ApiError(409, "支付已超时，订单已关闭")
    }
}

fun StandInStore.payTask(user: UserRecord, taskId: Int): CreateTaskData {
    val task = pendingOrder(user, taskId)
    if (user.balance < task.totalAmount) throw ApiError(400, INSUFFICIENT_BALANCE)
    payFromWallet(user, task)
    return paymentData(task)
}

fun StandInStore.checkoutTask(user: UserRecord, taskId: Int): CreateTaskData {
    startCheckout(pendingOrder(user, taskId))
    return paymentData(tasks.getValue(taskId))
}

fun StandInStore.taskPaymentStatus(user: UserRecord, taskId: Int): CreateTaskData = paymentData(ownTask(user, taskId))

fun StandInStore.cancelPendingPayment(user: UserRecord, taskId: Int): StatusData {
    val task = pendingOrder(user, taskId)
    task.orderStatus = "cancelled"
    task.cancelledAt = now()
    task.checkoutUrl = null
    task.updatedAt = now()
    return taskStatusData(task)
}

/** Price and count stay as paid; a task that is over can no longer be edited. */
fun StandInStore.updateTask(user: UserRecord, taskId: Int, request: UpdateTaskRequest): PublisherTaskDetail {
    val task = ownTask(user, taskId)
    if (endReason(task) != null) throw ApiError(409, "任务已结束，不能编辑")
    val fields = checkTask(
        user, request.title, request.description, request.instructionSteps, request.descriptionImages,
        request.requirementImages, request.claimDeadlineAt, request.deadlineAt, request.submitRequirement,
    )
    apply(task, fields, request.needAuth, request.repeatable)
    return publisherDetail(task)
}

/** Claiming stops and the task ends; sub-tasks already claimed carry on to their review. */
fun StandInStore.closeTask(user: UserRecord, taskId: Int, request: CloseTaskRequest): StatusData {
    val task = ownTask(user, taskId)
    if (task.orderStatus == "pending_payment") throw ApiError(409, "任务尚未支付，请取消支付")
    if (endReason(task) != null) throw ApiError(409, "任务已结束")
    task.closedAt = now()
    task.closeReason = request.reason.trim()
    task.updatedAt = now()
    return taskStatusData(task)
}

/** Refunds the unclaimed slots (principal and their platform fee) to the publisher's wallet. */
fun StandInStore.refundTask(user: UserRecord, taskId: Int, request: RefundRequest): StatusData {
    val task = ownTask(user, taskId)
    if (task.orderStatus != "paid") throw ApiError(409, "任务未支付，无需退款")
    if (now().isBefore(task.refundAvailableAt())) throw ApiError(409, "任务仍在领取期内，关闭任务或领取截止后才能退款")
    val slots = remainingCount(task)
    val amount = refundableAmount(task)
    if (slots == 0 || amount <= 0) throw ApiError(409, "没有可退款的剩余名额")
    task.refundedCount += slots
    task.refundedAmount = money(task.refundedAmount + amount)
    task.updatedAt = now()
    user.balance = money(user.balance + amount)
    val remark = "任务退款：${task.title}" + request.refundReason.trim().let { if (it.isEmpty()) "" else "（$it）" }
    record(user, "refund", task.id, amount, remark)
    return taskStatusData(task).copy(
        refundOrderId = transactions.keys.last(),
        refundAmount = amount,
        refundMethod = "wallet_balance",
    )
}

/**
 * An unpaid task can always be deleted; a paid one once it is over, nothing is left in progress
 * and its unclaimed remainder has been refunded.
 */
fun StandInStore.deleteTask(user: UserRecord, taskId: Int): StatusData {
    val task = ownTask(user, taskId)
    if (task.orderStatus == "paid") {
        if (endReason(task) == null) throw ApiError(409, "任务进行中，请先关闭任务")
        if (subTasksOf(task).any { it.status in ACTIVE_STATUSES }) throw ApiError(409, "仍有进行中的子任务，暂不能删除")
        if (refundableAmount(task) > 0) throw ApiError(409, "请先退还剩余名额的金额再删除")
    } else if (task.orderStatus == "pending_payment") {
        task.orderStatus = "cancelled"
        task.cancelledAt = now()
    }
    task.deleted = true
    task.updatedAt = now()
    users.values.forEach { it.favorites.remove(task.id) }
    return taskStatusData(task)
}

// ---- browsing tasks ----

private fun matches(task: TaskRecord, keyword: String?): Boolean {
    val word = keyword?.trim().orEmpty()
    return word.isEmpty() || task.title.contains(word, true) || task.description.contains(word, true) || task.taskNo.equals(word, true)
}

/** Paid tasks still open for claiming with a free slot. */
fun StandInStore.taskSquare(caller: UserRecord?, keyword: String?, sortBy: String, page: Int, pageSize: Int): TaskSquareResponse {
    checkPage(page, pageSize)
    if (sortBy !in SQUARE_SORTS) throw ApiError(400, "不支持的排序方式")
    val open = tasks.values.filter { !it.deleted && !isClaimClosed(it) && remainingCount(it) > 0 && matches(it, keyword) }
    val newest = compareByDescending<TaskRecord> { it.createdAt }.thenByDescending { it.id }
    val sorted = when (sortBy) {
        "weight" -> open.sortedWith(compareByDescending<TaskRecord> { it.weight }.then(newest))
        "price" -> open.sortedWith(compareByDescending<TaskRecord> { it.unitPrice }.then(newest))
        "view_count" -> open.sortedWith(compareByDescending<TaskRecord> { it.viewCount }.then(newest))
        "remaining_count" -> open.sortedWith(compareByDescending<TaskRecord> { remainingCount(it) }.then(newest))
        else -> open.sortedWith(newest)
    }
    return TaskSquareResponse(sorted.pageOf(page, pageSize).map { summary(it, caller) }, sorted.size)
}

/** Every fetch counts as a view. */
fun StandInStore.taskDetail(caller: UserRecord?, taskId: Int): TaskDetail {
    val task = visibleTask(caller, taskId)
    task.viewCount++
    return detail(task, caller)
}

fun StandInStore.favoriteTask(user: UserRecord, taskId: Int, favorite: Boolean): FavoriteStatusData {
    if (favorite) user.favorites.putIfAbsent(visibleTask(user, taskId).id, nextSequence()) else user.favorites.remove(taskId)
    return FavoriteStatusData(taskId, taskId in user.favorites)
}

/** Newest favorite first, ended tasks included. */
fun StandInStore.favoriteTasks(user: UserRecord, page: Int, pageSize: Int): TaskSquareResponse {
    checkPage(page, pageSize)
    val list = user.favorites.entries.sortedByDescending { it.value }.mapNotNull { tasks[it.key]?.takeIf { t -> !t.deleted } }
    return TaskSquareResponse(list.pageOf(page, pageSize).map { summary(it, user) }, list.size)
}

/** The user's paid tasks, newest first, ended ones included. */
fun StandInStore.userTasks(caller: UserRecord?, userId: Int, page: Int, pageSize: Int): TaskSquareResponse {
    checkPage(page, pageSize)
    if (userId !in users) throw ApiError(404, "用户不存在")
    val list = tasks.values.filter { it.publisherId == userId && !it.deleted && it.orderStatus == "paid" }.sortedByDescending { it.id }
    return TaskSquareResponse(list.pageOf(page, pageSize).map { summary(it, caller) }, list.size)
}

fun StandInStore.publisherTasks(user: UserRecord, tab: String, keyword: String?, page: Int, pageSize: Int): PublisherTasksResponse {
    checkPage(page, pageSize)
    if (tab !in PUBLISHED_TABS && tab != "all" && tab != "ended") throw ApiError(400, "不支持的任务分类")
    val list = tasks.values.filter { it.publisherId == user.id && !it.deleted && inTab(it, tab) && matches(it, keyword) }.sortedByDescending { it.id }
    return PublisherTasksResponse(list.pageOf(page, pageSize).map { publisherSummary(it) }, list.size)
}

fun StandInStore.publisherTaskDetail(user: UserRecord, taskId: Int) = publisherDetail(ownTask(user, taskId))

// ---- sub-tasks ----

/**
 * Not one's own task, only while claiming is open and a slot is free, one active claim per user
 * and task, and no new claim after an approved one unless the task is repeatable. need_auth is
 * not checked (the stand-in has no identity verification).
 */
fun StandInStore.claimTask(user: UserRecord, taskId: Int): ClaimTaskData {
    val task = visibleTask(user, taskId)
    if (task.publisherId == user.id) throw ApiError(403, "不能领取自己发布的任务")
    if (isClaimClosed(task)) throw ApiError(409, "任务已停止领取")
    val mine = subTasksOf(task).filter { it.claimerId == user.id }
    if (mine.any { it.status in ACTIVE_STATUSES }) throw ApiError(409, "你已领取该任务，请先完成当前子任务")
    if (!task.repeatable && mine.any { it.status == "approved" }) throw ApiError(409, "该任务不可重复领取")
    if (remainingCount(task) == 0) throw ApiError(409, "任务名额已满")
    val id = nextId()
    val fee = money(task.unitPrice * settings.platformFeeRate / 100)
    val sub = SubTaskRecord(id, number("S", id), task.id, user.id, now(), task.unitPrice, settings.platformFeeRate, fee, money(task.unitPrice - fee))
    subTasks[id] = sub
    task.updatedAt = sub.claimedAt
    return ClaimTaskData(sub.id, sub.subTaskNo, sub.status)
}

private fun StandInStore.appealData(sub: SubTaskRecord): AppealSubTaskData? = sub.appealId?.let { appeals[it] }?.let {
    AppealSubTaskData(
        appealId = it.id,
        appealNo = it.appealNo,
        status = it.status,
        appealReason = it.reason,
        appealResult = it.appealResult,
        resultReason = it.resultReason,
        supportContact = it.supportContact,
        createdAt = it.createdAt.text(),
        updatedAt = it.updatedAt.text(),
        handledAt = it.handledAt?.text(),
    )
}

private fun StandInStore.reviewSeconds(sub: SubTaskRecord) =
    if (sub.status == "pending_review") sub.reviewDeadlineAt?.let { secondsUntil(it) } else null

private fun StandInStore.claimedSummary(sub: SubTaskRecord): ClaimedSubTaskSummary {
    val task = tasks.getValue(sub.taskId)
    val publisher = users.getValue(task.publisherId)
    return ClaimedSubTaskSummary(
        subTaskId = sub.id,
        subTaskNo = sub.subTaskNo,
        taskId = task.id,
        taskTitle = task.title,
        taskDescription = task.description,
        publisherNickname = publisher.nickname,
        publisherAvatarUrl = publisher.avatarUrl,
        deadlineAt = task.deadlineAt.text(),
        submitRequirement = task.submitRequirement,
        coverUrl = task.coverUrl(),
        subTaskStatus = sub.status,
        rewardAmount = sub.rewardAmount,
        platformFeeRate = sub.platformFeeRate,
        platformFeeAmount = sub.platformFeeAmount,
        netRewardAmount = sub.netRewardAmount,
        claimedAt = sub.claimedAt.text(),
        cancelledAt = sub.cancelledAt?.text(),
        submittedAt = sub.submittedAt?.text(),
        reviewedAt = sub.reviewedAt?.text(),
        reviewDeadlineAt = sub.reviewDeadlineAt?.text(),
        reviewRemainingSeconds = reviewSeconds(sub),
        reviewRemark = sub.reviewRemark,
        invalidReason = sub.invalidReason,
        submitText = sub.submitText,
        attachmentUrls = sub.attachmentUrls,
        attachmentUrl = sub.attachmentUrls.firstOrNull(),
        appeal = appealData(sub),
    )
}

private fun SubTaskRecord.submission() =
    if (submittedAt == null) null else SubmissionPayload(submitText, attachmentUrls, attachmentUrls.firstOrNull())

/** A status filter: null or "all" is every status, "closed" is ended + invalid. */
private fun statusFilter(status: String?): (SubTaskRecord) -> Boolean = when (status?.trim()) {
    null, "", "all" -> { _ -> true }
    "closed" -> { sub -> sub.status == "ended" || sub.status == "invalid" }
    "rejected" -> { sub -> sub.reviewResult == "rejected" }
    in SUB_TASK_STATUSES -> { sub -> sub.status == status }
    else -> throw ApiError(400, "不支持的状态筛选")
}

/** Newest claim first; the keyword matches the task title, task number or sub-task number. */
fun StandInStore.claimerSubTasks(user: UserRecord, status: String?, keyword: String?, page: Int, pageSize: Int): ClaimerSubTasksResponse {
    checkPage(page, pageSize)
    val filter = statusFilter(status)
    val word = keyword?.trim().orEmpty()
    val list = subTasks.values.filter { sub ->
        val task = tasks.getValue(sub.taskId)
        sub.claimerId == user.id && filter(sub) &&
            (word.isEmpty() || task.title.contains(word, true) || task.taskNo.equals(word, true) || sub.subTaskNo.equals(word, true))
    }.sortedByDescending { it.id }
    return ClaimerSubTasksResponse(list.pageOf(page, pageSize).map { claimedSummary(it) }, list.size)
}

private fun StandInStore.mySubTask(user: UserRecord, subTaskId: Int) =
    subTasks[subTaskId]?.takeIf { it.claimerId == user.id } ?: throw ApiError(404, "子任务不存在")

private fun StandInStore.reviewedSubTask(user: UserRecord, subTaskId: Int): SubTaskRecord {
    val sub = subTasks[subTaskId]
    if (sub == null || tasks[sub.taskId]?.publisherId != user.id) throw ApiError(404, "子任务不存在")
    return sub
}

private fun StandInStore.subStatusData(sub: SubTaskRecord) = taskStatusData(tasks.getValue(sub.taskId), sub)

/** The submission must say something; images are optional and must be the claimer's uploads. */
fun StandInStore.submitSubTask(user: UserRecord, subTaskId: Int, request: SubmitSubTaskRequest): StatusData {
    val sub = mySubTask(user, subTaskId)
    if (sub.status != "pending_submit") throw ApiError(409, "当前状态不可提交")
    val text = request.submitText?.trim().orEmpty()
    if (text.isEmpty()) throw ApiError(400, "请填写提交说明")
    val urls = request.attachmentUrls.ifEmpty { listOfNotNull(request.attachmentUrl?.takeIf { it.isNotBlank() }) }
    if (urls.size > settings.maxAttachments) throw ApiError(400, "提交图片最多 ${settings.maxAttachments} 张")
    val images = urls.map { url -> uploadForUrl(url)?.takeIf { it.ownerId == user.id } ?: throw ApiError(400, "提交图片无效，请重新上传") }
    val now = now()
    images.forEach {
        it.status = "bound"
        it.expiresAt = null
    }
    sub.status = "pending_review"
    sub.submitText = text
    sub.attachmentUrls = images.map { uploadUrl(it) }
    sub.submittedAt = now
    sub.reviewDeadlineAt = now.plus(settings.reviewWindow)
    touch(sub, now)
    return subStatusData(sub)
}

/** Only before submitting, at most the daily limit per calendar day; the slot is freed. */
fun StandInStore.cancelSubTask(user: UserRecord, subTaskId: Int): StatusData {
    val sub = mySubTask(user, subTaskId)
    if (sub.status != "pending_submit") throw ApiError(409, "当前状态不可取消")
    val today = now().toLocalDate()
    val cancelledToday = subTasks.values.count { it.claimerId == user.id && it.cancelledAt?.toLocalDate() == today }
    if (cancelledToday >= settings.dailyCancelLimit) throw ApiError(409, "今日取消次数已用完（每日最多 ${settings.dailyCancelLimit} 次）")
    sub.status = "invalid"
    sub.invalidReason = "claimer_cancelled"
    sub.cancelledAt = now()
    touch(sub)
    return subStatusData(sub).copy(
        dailyCancelCount = cancelledToday + 1,
        remainingDailyCancels = settings.dailyCancelLimit - cancelledToday - 1,
    )
}

fun StandInStore.confirmReject(user: UserRecord, subTaskId: Int): StatusData {
    val sub = mySubTask(user, subTaskId)
    if (sub.status != "rejected_pending_confirm") throw ApiError(409, "当前状态不可确认驳回")
    sub.status = "ended"
    sub.rejectConfirmedAt = now()
    touch(sub)
    return subStatusData(sub)
}

/** One appeal per sub-task; it waits ("processing") for customer service. */
fun StandInStore.appealSubTask(user: UserRecord, subTaskId: Int, request: AppealSubTaskRequest): AppealSubTaskData {
    val sub = mySubTask(user, subTaskId)
    if (sub.appealId != null) throw ApiError(409, "该子任务已申诉")
    if (sub.status != "rejected_pending_confirm") throw ApiError(409, "当前状态不可申诉")
    val reason = request.appealReason.trim()
    if (reason.isEmpty()) throw ApiError(400, "请填写申诉理由")
    val id = nextId()
    val contact = settings.supportContacts.joinToString("\n") { it.content }
    appeals[id] = AppealRecord(id, number("A", id), sub.id, user.id, reason, contact, now())
    sub.appealId = id
    sub.status = "appealed"
    touch(sub)
    return appealData(sub)!!
}

fun StandInStore.approveSubTask(user: UserRecord, subTaskId: Int): StatusData {
    val sub = reviewedSubTask(user, subTaskId)
    if (sub.status != "pending_review") throw ApiError(409, "当前状态不可审核")
    settleApproved(sub, null)
    return subStatusData(sub)
}

/** The claimer then confirms or appeals within the confirm window; past it the rejection stands. */
fun StandInStore.rejectSubTask(user: UserRecord, subTaskId: Int, request: ReviewRejectRequest): StatusData {
    val sub = reviewedSubTask(user, subTaskId)
    if (sub.status != "pending_review") throw ApiError(409, "当前状态不可审核")
    val remark = request.reviewRemark.trim()
    if (remark.isEmpty()) throw ApiError(400, "请填写驳回原因")
    val now = now()
    sub.status = "rejected_pending_confirm"
    sub.reviewResult = "rejected"
    sub.reviewRemark = remark
    sub.reviewedAt = now
    sub.confirmDeadlineAt = now.plus(settings.rejectConfirmWindow)
    touch(sub, now)
    return subStatusData(sub)
}

/** Across the publisher's tasks, the nearest review deadline first. */
fun StandInStore.pendingReviews(user: UserRecord, page: Int, pageSize: Int): PendingReviewResponse {
    checkPage(page, pageSize)
    val list = subTasks.values.filter { sub ->
        val task = tasks.getValue(sub.taskId)
        sub.status == "pending_review" && task.publisherId == user.id && !task.deleted
    }.sortedWith(compareBy<SubTaskRecord> { it.reviewDeadlineAt }.thenBy { it.id })
    return PendingReviewResponse(
        list.pageOf(page, pageSize).map { sub ->
            val claimer = users.getValue(sub.claimerId)
            PendingReviewSubTask(
                subTaskId = sub.id,
                subTaskNo = sub.subTaskNo,
                taskId = sub.taskId,
                taskTitle = tasks.getValue(sub.taskId).title,
                claimerUserId = claimer.id,
                claimerNickname = claimer.nickname,
                claimerAvatarUrl = claimer.avatarUrl,
                submittedAt = sub.submittedAt?.text(),
                reviewDeadlineAt = sub.reviewDeadlineAt?.text(),
                reviewRemainingSeconds = reviewSeconds(sub),
                submission = sub.submission(),
            )
        },
        list.size,
    )
}

/** Newest claim first. */
fun StandInStore.publisherSubTaskRecords(user: UserRecord, taskId: Int, status: String?): PublisherSubTaskRecordsResponse {
    val task = ownTask(user, taskId)
    val filter = statusFilter(status)
    val list = subTasksOf(task).filter(filter).sortedByDescending { it.id }
    return PublisherSubTaskRecordsResponse(
        list.map { sub ->
            val claimer = users.getValue(sub.claimerId)
            PublisherSubTaskRecord(
                subTaskId = sub.id,
                subTaskNo = sub.subTaskNo,
                taskId = task.id,
                taskTitle = task.title,
                subTaskStatus = sub.status,
                rewardAmount = sub.rewardAmount,
                platformFeeRate = sub.platformFeeRate,
                platformFeeAmount = sub.platformFeeAmount,
                netRewardAmount = sub.netRewardAmount,
                claimerUserId = claimer.id,
                claimerNickname = claimer.nickname,
                claimerAvatarUrl = claimer.avatarUrl,
                claimedAt = sub.claimedAt.text(),
                submittedAt = sub.submittedAt?.text(),
                reviewedAt = sub.reviewedAt?.text(),
                reviewDeadlineAt = sub.reviewDeadlineAt?.text(),
                reviewRemainingSeconds = reviewSeconds(sub),
                reviewRemark = sub.reviewRemark,
                reviewResult = sub.reviewResult,
                invalidReason = sub.invalidReason,
                rejectConfirmedAt = sub.rejectConfirmedAt?.text(),
                settledAt = sub.settledAt?.text(),
                submission = sub.submission(),
                appeal = appealData(sub),
            )
        },
        list.size,
    )
}

/**
 * Published: per tab, the number of tasks fetchPublisherTasks(tab) lists; received: per status
 * tab, the number of the caller's sub-tasks. updated_at is the latest change among them.
 */
fun StandInStore.tabCounts(user: UserRecord): TabCountsData {
    val mine = tasks.values.filter { it.publisherId == user.id && !it.deleted }
    val claimed = subTasks.values.filter { it.claimerId == user.id }
    return TabCountsData(
        published = (PUBLISHED_TABS + "all").associateWith { tab ->
            val inTab = mine.filter { inTab(it, tab) }
            TabCountData(inTab.size, inTab.maxOfOrNull { it.updatedAt }?.text())
        },
        received = (RECEIVED_TABS + "all").associateWith { tab ->
            val inTab = claimed.filter(statusFilter(tab))
            TabCountData(inTab.size, inTab.maxOfOrNull { it.updatedAt }?.text())
        },
    )
}
