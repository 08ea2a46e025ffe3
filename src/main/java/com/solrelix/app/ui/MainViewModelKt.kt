package com.solrelix.app.ui

/**
 * Ten attempts two seconds apart span about 20 seconds of fast polling.
 */
private const val EXTERNAL_PAYMENT_POLL_INTERVAL_MILLIS = 2000L

private const val EXTERNAL_PAYMENT_POLL_ATTEMPTS = 10

/**
 * The slow phase waits ten seconds between attempts.
 */
private const val EXTERNAL_PAYMENT_SLOW_POLL_INTERVAL_MILLIS = 10_000L

private const val EXTERNAL_PAYMENT_SLOW_POLL_ATTEMPTS = 6 // 约 1 分钟
private const val SMS_SCENE_REGISTER = "register"
private const val SMS_SCENE_LOGIN = "login"

private val activeSubTaskStatuses = setOf("pending_submit", "pending_review", "rejected_pending_confirm")

private val publishedTaskBadgeStatuses = setOf(
    "pending_payment",
    "published",
    "pending_review",
    "appealed",
)

/**
 * The active sub-task statuses plus "appealed".
 */
private val receivedOrderBadgeStatuses = setOf(
    "pending_submit",
    "pending_review",
    "rejected_pending_confirm",
    "appealed",
)

private const val TASK_FEED_PAGE_SIZE = 12

private const val PENDING_REVIEW_SUB_TASK_STATUS = "pending_review"

private const val USER_SEARCH_PAGE_SIZE = 20

private const val USER_RELATION_PAGE_SIZE = 20
private const val NETWORK_UNAVAILABLE_MESSAGE = "当前网络不可用，请检查网络设置后重试。"
private const val NETWORK_RESTORED_BANNER_MILLIS = 4000L

private const val AUTH_PREFS_NAME = "auth_session"

private const val AUTH_KEY_ACCESS_TOKEN = "access_token"

private const val AUTH_KEY_TOKEN_TYPE = "token_type"

private const val AUTH_KEY_USER_ID = "user_id"

private const val AUTH_KEY_USER_NICKNAME = "user_nickname"

private const val AUTH_KEY_PROFILE_JSON = "profile_json"

private const val AUTH_KEY_PROFILE_USER_ID = "profile_user_id"

private const val CONTENT_LOAD_FAILED_MESSAGE = "暂时无法加载内容，请稍后重试。"
private const val PUBLISHED_TASK_PAGE_SIZE = 12
private const val SMS_SCENE_RESET_PASSWORD = "reset_password"
private const val RECEIVED_ORDER_PAGE_SIZE = 12
private const val PUBLISHER_SUB_TASK_RECORDS_ROUTE = "published_subtasks/{taskId}/{status}"
/**
 * At the 12-item page sizes above, this caps a quiet refresh at 96 items.
 */
private const val QUIET_REFRESH_MAX_PAGES = 8
private const val QUIET_REFRESH_SETTLE_MILLIS = 3000L
/**
 * 3600 seconds is one hour.
 */
private const val REVIEW_COUNTDOWN_FINE_THRESHOLD_SECONDS = 3600L
/**
 * Expiry syncs are at least 30 seconds apart.
 */
private const val REVIEW_EXPIRY_SYNC_MIN_INTERVAL_MILLIS = 30_000L

private const val PENDING_PAYMENT_ORDER_STATUS = "pending_payment"

private val TASK_SEARCH_SORT = TaskSquareSort.Weight
