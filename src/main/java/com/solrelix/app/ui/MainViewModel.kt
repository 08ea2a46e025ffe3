package com.solrelix.app.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrelix.app.BuildConfig
import com.solrelix.app.data.model.LoginData
import com.solrelix.app.data.model.LoginRequest
import com.solrelix.app.data.model.UserMeData
import com.solrelix.app.data.model.UserProfile
import com.solrelix.app.data.network.NetworkMonitor
import com.solrelix.app.data.repo.ApiException
import com.solrelix.app.data.repo.BountyRepository
import com.solrelix.app.data.repo.ImageReadException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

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

/**
 * The envelope code and HTTP status with which the server refuses a session.
 */
private const val UNAUTHORIZED_CODE = 401

/**
 * Holds the whole app's state and runs every [MainAction]. The session lives in the "auth_session"
 * preferences and is restored when the ViewModel is created.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = BountyRepository()
    private val preferences = application.getSharedPreferences(AUTH_PREFS_NAME, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val networkMonitor = NetworkMonitor(application)
    private var restoredBannerJob: Job? = null

    private val _state = MutableStateFlow(MainUiState(session = restoreSession()).let { restored ->
        restored.copy(userProfile = restored.session?.let { restoreProfile(it.user.id) })
    })
    val state: StateFlow<MainUiState> = _state.asStateFlow()

    private val authorization: String?
        get() = _state.value.session?.let { "${it.tokenType} ${it.accessToken}" }

    init {
        viewModelScope.launch {
            networkMonitor.isOnline.collect { online -> onNetworkChanged(online) }
        }
        checkAppVersion()
        if (_state.value.session != null) refreshMe()
    }

    override fun onCleared() {
        networkMonitor.stop()
    }

    fun onAction(action: MainAction) {
        when (action) {
            is MainAction.ShowNotice -> _state.update { it.copy(notice = Notice(action.value)) }
            MainAction.ClearNotice -> _state.update { it.copy(notice = null) }
            is MainAction.ScreenChanged -> Unit
            MainAction.AppResumed -> Unit
            MainAction.CheckAppUpdate -> checkAppVersion()
            is MainAction.AuthModeChanged -> _state.update { it.copy(authMode = action.value, authErrors = AuthErrors()) }
            is MainAction.AuthMobileChanged -> _state.update {
                it.copy(mobile = action.value, authErrors = it.authErrors.copy(mobile = null))
            }
            is MainAction.AuthPasswordChanged -> _state.update {
                it.copy(password = action.value, authErrors = it.authErrors.copy(password = null))
            }
            MainAction.SubmitAuth -> submitAuth()
            MainAction.SignOut -> signOut()
            // Account actions (sign-in by SMS, register, profile, password, feedback, support).
            // Browsing actions (square, search, task detail, favorites, people).
            // Publishing actions (create form, quote, payment, published tasks, reviews).
            // Received-order actions (orders tabs, submit, cancel, appeal, search).
            // Wallet, bills and update actions.
            else -> Unit
        }
    }

    // region Account

    // endregion

    // region Browsing

    // endregion

    // region Publishing

    // endregion

    // region Received orders

    // endregion

    // region Wallet and update

    // endregion

    private fun onNetworkChanged(online: Boolean) {
        val wasOffline = _state.value.isNetworkAvailable == false
        _state.update { it.copy(isNetworkAvailable = online, showNetworkRestoredBanner = online && wasOffline) }
        if (online && wasOffline) {
            restoredBannerJob?.cancel()
            restoredBannerJob = viewModelScope.launch {
                delay(NETWORK_RESTORED_BANNER_MILLIS)
                _state.update { it.copy(showNetworkRestoredBanner = false) }
            }
        }
    }

    private fun checkAppVersion() {
        viewModelScope.launch {
            _state.update { it.copy(isCheckingAppUpdate = true, appUpdateError = null) }
            val result = runRequest { fetchAppVersion(BuildConfig.VERSION_NAME) }
            _state.update {
                it.copy(
                    isCheckingAppUpdate = false,
                    appVersionInfo = result.getOrNull() ?: it.appVersionInfo,
                    appUpdateError = result.exceptionOrNull()?.let(::messageOf),
                )
            }
        }
    }

    private fun submitAuth() {
        val current = _state.value
        if (current.isSubmittingAuth) return
        when (current.authMode) {
            AuthMode.Login -> {
                val errors = AuthErrors(
                    mobile = "请输入手机号".takeIf { current.mobile.isBlank() },
                    password = "请输入密码".takeIf { current.password.isBlank() },
                )
                if (errors != AuthErrors()) {
                    _state.update { it.copy(authErrors = errors) }
                    return
                }
                signIn { login(LoginRequest(current.mobile.trim(), current.password)) }
            }
            else -> Unit
        }
    }

    /**
     * Runs a sign-in call; on success the session is stored and the app moves on to the square.
     */
    private fun signIn(call: suspend com.solrelix.app.data.network.BountyApi.() -> com.solrelix.app.data.model.ApiResponse<LoginData>) {
        viewModelScope.launch {
            _state.update { it.copy(isSubmittingAuth = true) }
            runRequest(call)
                .onSuccess { session ->
                    saveSession(session)
                    _state.update {
                        it.copy(
                            isSubmittingAuth = false,
                            session = session,
                            password = "",
                            verificationCode = "",
                            loginSuccessSignal = it.loginSuccessSignal + 1,
                        )
                    }
                    refreshMe()
                }
                .onFailure { error ->
                    _state.update { it.copy(isSubmittingAuth = false, notice = Notice(messageOf(error))) }
                }
        }
    }

    private fun refreshMe() {
        viewModelScope.launch {
            runAuthorized { auth -> fetchMe(auth) }.onSuccess { profile ->
                preferences.edit()
                    .putString(AUTH_KEY_PROFILE_JSON, json.encodeToString(UserMeData.serializer(), profile))
                    .putInt(AUTH_KEY_PROFILE_USER_ID, profile.id)
                    .apply()
                _state.update { it.copy(userProfile = profile) }
            }
        }
    }

    private fun signOut() {
        val auth = authorization
        if (auth != null) viewModelScope.launch { runRequest { logout(auth) } }
        preferences.edit().clear().apply()
        _state.update {
            MainUiState(
                isNetworkAvailable = it.isNetworkAvailable,
                appVersionInfo = it.appVersionInfo,
                mobile = it.mobile,
            )
        }
    }

    private fun saveSession(session: LoginData) {
        preferences.edit()
            .putString(AUTH_KEY_ACCESS_TOKEN, session.accessToken)
            .putString(AUTH_KEY_TOKEN_TYPE, session.tokenType)
            .putInt(AUTH_KEY_USER_ID, session.user.id)
            .putString(AUTH_KEY_USER_NICKNAME, session.user.nickname)
            .apply()
    }

    private fun restoreSession(): LoginData? {
        val token = preferences.getString(AUTH_KEY_ACCESS_TOKEN, null) ?: return null
        val userId = preferences.getInt(AUTH_KEY_USER_ID, 0).takeIf { it > 0 } ?: return null
        return LoginData(
            accessToken = token,
            tokenType = preferences.getString(AUTH_KEY_TOKEN_TYPE, null) ?: "Bearer",
            user = UserProfile(userId, preferences.getString(AUTH_KEY_USER_NICKNAME, null).orEmpty()),
        )
    }

    private fun restoreProfile(userId: Int): UserMeData? {
        if (preferences.getInt(AUTH_KEY_PROFILE_USER_ID, 0) != userId) return null
        val stored = preferences.getString(AUTH_KEY_PROFILE_JSON, null) ?: return null
        return runCatching { json.decodeFromString(UserMeData.serializer(), stored) }.getOrNull()
    }

    /**
     * Runs a call with the session's Authorization value. Without a session, or when the server
     * refuses it, the session is dropped and the dialog that leads to sign-in is shown.
     */
    private suspend fun <T> runAuthorized(
        call: suspend com.solrelix.app.data.network.BountyApi.(String) -> com.solrelix.app.data.model.ApiResponse<T>,
    ): Result<T> {
        val auth = authorization ?: return Result.failure(ApiException(UNAUTHORIZED_CODE, "请先登录"))
        return runRequest { call(auth) }.onFailure { error ->
            if (error is ApiException && error.code == UNAUTHORIZED_CODE) expireSession(error.message)
        }
    }

    private fun expireSession(message: String?) {
        preferences.edit().clear().apply()
        _state.update {
            it.copy(
                session = null,
                userProfile = null,
                notice = Notice(
                    message = message ?: "登录已失效，请重新登录",
                    level = NoticeLevel.Dialog,
                    title = "登录已失效",
                    action = NoticeAction.GoLogin,
                ),
            )
        }
    }

    private suspend fun <T> runRequest(
        call: suspend com.solrelix.app.data.network.BountyApi.() -> com.solrelix.app.data.model.ApiResponse<T>,
    ): Result<T> = try {
        Result.success(repository.request(call))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * The text shown for a failed call: the server's own message, or the offline or generic text.
     */
    private fun messageOf(error: Throwable): String = when {
        error is ApiException || error is ImageReadException -> error.message ?: CONTENT_LOAD_FAILED_MESSAGE
        _state.value.isNetworkAvailable == false -> NETWORK_UNAVAILABLE_MESSAGE
        else -> CONTENT_LOAD_FAILED_MESSAGE
    }
}
