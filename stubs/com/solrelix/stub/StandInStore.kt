// A stand-in for the task-bounty backend, for tests and the start command: the in-memory state
// (records, settings, clock) that StandInServer serves. Everything here is public and mutable on
// purpose, so a test can read what the app sent and play the parts the API has no endpoint for
// (the payment provider, customer service, the withdrawal desk). Change it while holding the
// store's lock: synchronized(server.store) { ... }.
package com.solrelix.stub

import com.solrelix.app.data.model.Announcement
import com.solrelix.app.data.model.SupportContactData
import com.solrelix.app.data.model.WithdrawRuleData
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** A refusal: sent as HTTP 200 with this envelope code and message. */
class ApiError(val code: Int, override val message: String) : RuntimeException(message)

/** Plain values the stand-in applies; a test may change them before or between calls. */
class StandInSettings {
    /** Percent taken on a task's principal from the publisher and on a reward from the claimer. */
    var platformFeeRate = 10.0
    var captchaTtl: Duration = Duration.ofMinutes(5)
    var smsCodeTtl: Duration = Duration.ofMinutes(5)
    var smsResendInterval: Duration = Duration.ofSeconds(60)
    /** How long a task order or a recharge order waits for its payment. */
    var paymentWindow: Duration = Duration.ofMinutes(30)
    /** How long the publisher has to review a submission; past it the submission is approved. */
    var reviewWindow: Duration = Duration.ofHours(48)
    /** How long a claimer has to confirm or appeal a rejection; past it the rejection stands. */
    var rejectConfirmWindow: Duration = Duration.ofHours(48)
    /** An uploaded image not yet bound to a task, profile or submission is dropped after this. */
    var uploadTtl: Duration = Duration.ofHours(24)
    var maxUploadBytes = 5 * 1024 * 1024
    var dailyCancelLimit = 3
    var paymentMethods = listOf("wallet_balance", "zpay_alipay")
    /** The payment provider's checkout page; the order number is appended as a query. */
    var checkoutUrlBase = "https://checkout.zpay.invalid/pay"
    var rechargeMinAmount = 1.0
    var rechargeMaxAmount = 50_000.0
    var withdrawRule = WithdrawRuleData(
        ruleId = 1,
        ruleName = "标准提现规则",
        minAmount = 1.0,
        maxAmount = 5_000.0,
        dailyLimitCount = 3,
        monthlyFreeCount = 3,
        feeMode = "fixed",
        feeValue = 1.0,
    )
    var minUnitPrice = 0.1
    var maxUnitPrice = 10_000.0
    var maxTotalCount = 10_000
    var maxTitleLength = 50
    var maxInstructionSteps = 5
    var maxStepImages = 3
    var maxDescriptionImages = 3
    var maxRequirementImages = 6
    var maxAttachments = 6
    var feedbackMinLength = 5
    var feedbackMaxLength = 2000
    var latestVersion = "1.0.0"
    var minimumSupportedVersion = "1.0.0"
    var downloadUrl: String? = "https://downloads.invalid/app-release.apk"
    var releaseNotes = ""
    /** The active announcements, all of them shown. */
    val announcements = mutableListOf(
        Announcement(
            id = 1,
            title = "欢迎使用",
            content = "发布任务、领取任务，审核通过后奖励自动到账钱包。",
            priority = 0,
            createdAt = "2025-01-01 00:00:00",
        ),
    )
    val supportContacts = mutableListOf(
        SupportContactData(contactId = 1, content = "客服邮箱：support@example.invalid"),
        SupportContactData(contactId = 2, content = "客服电话：400-000-0000（工作日 9:00-18:00）"),
    )
}

class UserRecord(
    val id: Int,
    var mobile: String,
    var passwordSalt: String,
    var passwordHash: String,
    var nickname: String,
    val inviteCode: String,
    val invitedBy: Int?,
    val createdAt: LocalDateTime,
) {
    var avatarImageId: Int? = null
    var avatarUrl: String? = null
    var gender: Int? = null
    var birthday: String? = null
    var province: String? = null
    var city: String? = null
    var district: String? = null
    var bio: String? = null
    /** Spendable balance (money in withdraw orders still in process is not in it). */
    var balance = 0.0
    /** Followed user id → a sequence number (StandInStore.nextSequence) giving the order of follows. */
    val following = LinkedHashMap<Int, Long>()
    /** Favorited task id → a sequence number giving the order of favorites. */
    val favorites = LinkedHashMap<Int, Long>()
}

class CaptchaRecord(val id: String, val code: String, val expiresAt: LocalDateTime)

class SmsCodeRecord(
    val mobile: String,
    val scene: String,
    val code: String,
    val sentAt: LocalDateTime,
    val expiresAt: LocalDateTime,
) {
    var used = false
}

class UploadRecord(
    val id: Int,
    val ownerId: Int,
    val bytes: ByteArray,
    val contentType: String,
    val extension: String,
    val createdAt: LocalDateTime,
) {
    /** "temporary" until a task, profile or submission uses it, then "bound". */
    var status = "temporary"
    var expiresAt: LocalDateTime? = null
    val path get() = "uploads/$id.$extension"
}

class StepRecord(val description: String, val imageUrls: List<String>)

/**
 * A task and its payment order. orderStatus is "pending_payment", "paid", "cancelled" (by the
 * publisher) or "closed" (payment deadline passed). Setting it to "paid" is how a test plays the
 * payment provider confirming an external payment; paidAt is then filled in on the next call.
 */
class TaskRecord(
    val id: Int,
    val taskNo: String,
    val publisherId: Int,
    val unitPrice: Double,
    val totalCount: Int,
    val createdAt: LocalDateTime,
    val orderId: Int,
    val orderNo: String,
    val taskAmount: Double,
    val platformFeeAmount: Double,
    val totalAmount: Double,
    var paymentExpireAt: LocalDateTime,
) {
    var title = ""
    var description = ""
    var steps: List<StepRecord> = emptyList()
    var descriptionImageUrls: List<String> = emptyList()
    var requirementImageUrls: List<String> = emptyList()
    var claimDeadlineAt: LocalDateTime = createdAt
    var deadlineAt: LocalDateTime = createdAt
    var submitRequirement = ""
    var needAuth = false
    var repeatable = false
    var weight = 0
    var viewCount = 0
    var updatedAt: LocalDateTime = createdAt
    var orderStatus = "pending_payment"
    var paymentMethod = "wallet_balance"
    var checkoutUrl: String? = null
    var paidAt: LocalDateTime? = null
    var cancelledAt: LocalDateTime? = null
    var closedAt: LocalDateTime? = null
    var closeReason: String? = null
    /** Slots taken back by refunds, and the money returned for them. */
    var refundedCount = 0
    var refundedAmount = 0.0
    var deleted = false
}

/**
 * One claim of a task. status: "pending_submit", "pending_review", "rejected_pending_confirm",
 * "appealed", "approved", "ended" (a rejection that stands) or "invalid" (invalidReason
 * "claimer_cancelled" or "submit_timeout").
 */
class SubTaskRecord(
    val id: Int,
    val subTaskNo: String,
    val taskId: Int,
    val claimerId: Int,
    val claimedAt: LocalDateTime,
    val rewardAmount: Double,
    val platformFeeRate: Double,
    val platformFeeAmount: Double,
    val netRewardAmount: Double,
) {
    var status = "pending_submit"
    var updatedAt: LocalDateTime = claimedAt
    var cancelledAt: LocalDateTime? = null
    var submittedAt: LocalDateTime? = null
    var submitText: String? = null
    var attachmentUrls: List<String> = emptyList()
    var reviewDeadlineAt: LocalDateTime? = null
    var reviewedAt: LocalDateTime? = null
    /** "approved" or "rejected". */
    var reviewResult: String? = null
    var reviewRemark: String? = null
    var confirmDeadlineAt: LocalDateTime? = null
    var rejectConfirmedAt: LocalDateTime? = null
    var invalidReason: String? = null
    var settledAt: LocalDateTime? = null
    var appealId: Int? = null
}

/**
 * A claimer's appeal against a rejection. status is "processing" until customer service decides:
 * a test plays that part by setting status to "resolved" (the submission is then approved and paid)
 * or "rejected" (the rejection stands, the sub-task ends), optionally with appealResult and
 * resultReason; the next call applies it.
 */
class AppealRecord(
    val id: Int,
    val appealNo: String,
    val subTaskId: Int,
    val claimerId: Int,
    val reason: String,
    val supportContact: String,
    val createdAt: LocalDateTime,
) {
    var status = "processing"
    var appealResult: String? = null
    var resultReason: String? = null
    var updatedAt: LocalDateTime = createdAt
    var handledAt: LocalDateTime? = null
    var applied = false
}

/** transactionType: "recharge", "task_reward", "withdraw", "publisher_payment", "refund". */
class WalletTransactionRecord(
    val id: Int,
    val userId: Int,
    val transactionType: String,
    val bizId: Int?,
    val changeAmount: Double,
    val balanceAfter: Double,
    val remark: String?,
    val createdAt: LocalDateTime,
)

/**
 * status: "pending", then (set by a test playing the withdrawal desk) "approved", "paid",
 * "rejected" or "failed". A rejected or failed order gives its amount back to the balance on the
 * next call; a paid one counts in the total withdrawn.
 */
class WithdrawOrderRecord(
    val id: Int,
    val withdrawNo: String,
    val userId: Int,
    val amount: Double,
    val feeAmount: Double,
    val actualAmount: Double,
    val channel: String,
    val payeeAccount: String,
    val payeeName: String,
    val createdAt: LocalDateTime,
) {
    var status = "pending"
    var failReason: String? = null
    var reviewedAt: LocalDateTime? = null
    var paymentBatchDate: String? = null
    var finishedAt: LocalDateTime? = null
    var returned = false
}

/**
 * status: "pending_payment" until a test playing the payment provider sets "paid" (the amount is
 * then credited on the next call), or "closed" once the payment deadline passes.
 */
class RechargeOrderRecord(
    val id: Int,
    val orderNo: String,
    val userId: Int,
    val amount: Double,
    val checkoutUrl: String,
    val createdAt: LocalDateTime,
    val expireAt: LocalDateTime,
) {
    var status = "pending_payment"
    var paidAt: LocalDateTime? = null
    var credited = false
}

class FeedbackRecord(val id: Int, val userId: Int, val content: String, val createdAt: LocalDateTime)

/** All the stand-in's state. Maps are keyed by id unless said otherwise. */
class StandInStore {
    val settings = StandInSettings()
    /** The stand-in's time; a test may replace it (e.g. Clock.offset) to pass deadlines. */
    var clock: Clock = Clock.systemDefaultZone()
    /** The server's base URL ("http://127.0.0.1:PORT/"), set when it starts. */
    var baseUrl = ""

    val users = LinkedHashMap<Int, UserRecord>()
    /** Access token → user id. */
    val sessions = LinkedHashMap<String, Int>()
    /** Captcha id → captcha. */
    val captchas = LinkedHashMap<String, CaptchaRecord>()
    /** "mobile:scene" → the last code sent there. */
    val smsCodes = LinkedHashMap<String, SmsCodeRecord>()
    val uploads = LinkedHashMap<Int, UploadRecord>()
    val tasks = LinkedHashMap<Int, TaskRecord>()
    val subTasks = LinkedHashMap<Int, SubTaskRecord>()
    val appeals = LinkedHashMap<Int, AppealRecord>()
    val transactions = LinkedHashMap<Int, WalletTransactionRecord>()
    val withdrawOrders = LinkedHashMap<Int, WithdrawOrderRecord>()
    val rechargeOrders = LinkedHashMap<Int, RechargeOrderRecord>()
    val feedback = LinkedHashMap<Int, FeedbackRecord>()

    /** "mobile:scene" → the last SMS code the stand-in's gateway sent there. */
    val sentSmsCodes: Map<String, String> get() = smsCodes.mapValues { it.value.code }

    private var lastId = 0
    internal val random = SecureRandom()

    /** Ids come from one counter, so no two records of any kind share one. */
    fun nextId(): Int = ++lastId

    private var lastSequence = 0L

    /** Orders follows and favorites even when several happen within one second. */
    fun nextSequence(): Long = ++lastSequence

    fun now(): LocalDateTime = LocalDateTime.now(clock).withNano(0)

    internal fun number(prefix: String, id: Int) =
        prefix + now().format(DateTimeFormatter.BASIC_ISO_DATE) + id.toString().padStart(6, '0')

    internal fun randomToken(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    internal fun hashPassword(salt: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun userByMobile(mobile: String): UserRecord? = users.values.firstOrNull { it.mobile == mobile }

    fun uploadUrl(upload: UploadRecord) = baseUrl + upload.path

    /** Writes a wallet transaction after the balance has been changed by [change]. */
    internal fun record(user: UserRecord, type: String, bizId: Int?, change: Double, remark: String) {
        val id = nextId()
        transactions[id] = WalletTransactionRecord(id, user.id, type, bizId, money(change), money(user.balance), remark, now())
    }

    /**
     * Applies what time and the outside parties (payment provider, customer service, withdrawal
     * desk) changed since the last call. Every request runs it first.
     */
    fun sync() {
        val now = now()
        for (order in rechargeOrders.values) {
            if (order.status == "pending_payment" && !now.isBefore(order.expireAt)) order.status = "closed"
            if (order.status == "paid" && !order.credited) {
                val user = users.getValue(order.userId)
                order.credited = true
                if (order.paidAt == null) order.paidAt = now
                user.balance = money(user.balance + order.amount)
                record(user, "recharge", order.id, order.amount, "钱包充值")
            }
        }
        for (task in tasks.values) {
            if (task.orderStatus == "pending_payment" && !now.isBefore(task.paymentExpireAt)) {
                task.orderStatus = "closed"
                task.cancelledAt = task.paymentExpireAt
                task.updatedAt = now
            }
            if (task.orderStatus == "paid" && task.paidAt == null) {
                task.paidAt = now
                task.updatedAt = now
            }
        }
        for (sub in subTasks.values) {
            val task = tasks.getValue(sub.taskId)
            when (sub.status) {
                "pending_submit" -> if (!now.isBefore(task.deadlineAt)) {
                    sub.status = "invalid"
                    sub.invalidReason = "submit_timeout"
                    touch(sub, now)
                }
                "pending_review" -> if (sub.reviewDeadlineAt?.let { !now.isBefore(it) } == true) {
                    settleApproved(sub, "审核超时，系统自动通过")
                }
                "rejected_pending_confirm" -> if (sub.confirmDeadlineAt?.let { !now.isBefore(it) } == true) {
                    sub.status = "ended"
                    sub.rejectConfirmedAt = now
                    touch(sub, now)
                }
            }
        }
        for (appeal in appeals.values) {
            if (appeal.applied || appeal.status == "processing") continue
            val sub = subTasks.getValue(appeal.subTaskId)
            appeal.applied = true
            if (appeal.handledAt == null) appeal.handledAt = now
            appeal.updatedAt = now
            if (sub.status != "appealed") continue
            if (appeal.appealResult == "approved" || appeal.status == "resolved") {
                if (appeal.appealResult == null) appeal.appealResult = "approved"
                settleApproved(sub, appeal.resultReason ?: sub.reviewRemark)
            } else {
                if (appeal.appealResult == null) appeal.appealResult = "rejected"
                sub.status = "ended"
                sub.rejectConfirmedAt = now
                touch(sub, now)
            }
        }
        for (order in withdrawOrders.values) {
            if ((order.status == "rejected" || order.status == "failed") && !order.returned) {
                val user = users.getValue(order.userId)
                order.returned = true
                if (order.finishedAt == null) order.finishedAt = now
                user.balance = money(user.balance + order.amount)
                record(user, "withdraw", order.id, order.amount, "提现退回")
            }
            if (order.status == "paid" && order.finishedAt == null) order.finishedAt = now
        }
        uploads.values.removeIf { it.status == "temporary" && it.expiresAt?.let { at -> !now.isBefore(at) } == true }
    }

    internal fun touch(sub: SubTaskRecord, now: LocalDateTime = now()) {
        sub.updatedAt = now
        tasks[sub.taskId]?.updatedAt = now
    }

    /** Approves a submission and pays the claimer the net reward. */
    internal fun settleApproved(sub: SubTaskRecord, remark: String?) {
        val now = now()
        val task = tasks.getValue(sub.taskId)
        val claimer = users.getValue(sub.claimerId)
        sub.status = "approved"
        sub.reviewResult = "approved"
        sub.reviewRemark = remark
        sub.reviewedAt = now
        sub.settledAt = now
        touch(sub, now)
        claimer.balance = money(claimer.balance + sub.netRewardAmount)
        record(claimer, "task_reward", sub.id, sub.netRewardAmount, "任务奖励：${task.title}")
    }
}

internal fun money(value: Double): Double = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toDouble()

internal val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

internal fun LocalDateTime.text(): String = format(TIME_FORMAT)

/** Seconds from now until [at], never below 0. */
internal fun StandInStore.secondsUntil(at: LocalDateTime): Long = Duration.between(now(), at).seconds.coerceAtLeast(0)
