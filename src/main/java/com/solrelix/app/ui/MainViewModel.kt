package com.solrelix.app.ui

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrelix.app.BuildConfig
import com.solrelix.app.data.model.LoginData
import com.solrelix.app.data.model.AppealSubTaskRequest
import com.solrelix.app.data.model.ClaimedSubTaskSummary
import com.solrelix.app.data.model.SubmitSubTaskRequest
import com.solrelix.app.data.model.LoginRequest
import com.solrelix.app.data.model.CreateTaskData
import com.solrelix.app.data.model.CreateTaskRequest
import com.solrelix.app.data.model.CloseTaskRequest
import com.solrelix.app.data.model.PublisherTaskDetail
import com.solrelix.app.data.model.RefundRequest
import com.solrelix.app.data.model.ReviewRejectRequest
import com.solrelix.app.data.model.StatusData
import com.solrelix.app.data.model.TaskImageRef
import com.solrelix.app.data.model.TaskInstructionStepRequest
import com.solrelix.app.data.model.UpdateTaskRequest
import com.solrelix.app.data.model.ApiResponse
import com.solrelix.app.data.model.ChangePasswordRequest
import com.solrelix.app.data.model.RegisterRequest
import com.solrelix.app.data.model.ResetPasswordRequest
import com.solrelix.app.data.model.SendSmsCodeRequest
import com.solrelix.app.data.model.SmsLoginRequest
import com.solrelix.app.data.model.UpdateProfileRequest
import com.solrelix.app.data.model.UploadImageData
import com.solrelix.app.data.model.UserFeedbackRequest
import com.solrelix.app.data.repo.API_SUCCESS_CODE
import com.solrelix.app.data.model.RechargeRequest
import com.solrelix.app.data.model.WithdrawRequest
import com.solrelix.app.data.model.UserMeData
import com.solrelix.app.data.model.UserProfile
import com.solrelix.app.data.network.NetworkMonitor
import com.solrelix.app.data.repo.ApiException
import com.solrelix.app.data.repo.BountyRepository
import com.solrelix.app.data.repo.ImageReadException
import com.solrelix.app.ui.components.money
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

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
            is MainAction.ScreenChanged -> action.route.let { onBrowsingScreen(it); onAccountScreen(it); onOrdersScreen(it); onPublishedScreen(it) }
            MainAction.AppResumed -> onOrdersResumed()
            MainAction.CheckAppUpdate -> checkAppVersion()
            is MainAction.AuthModeChanged -> changeAuthMode(action.value)
            is MainAction.AuthMobileChanged -> _state.update {
                it.copy(mobile = action.value, authErrors = it.authErrors.copy(mobile = null))
            }
            is MainAction.AuthPasswordChanged -> _state.update {
                it.copy(password = action.value, authErrors = it.authErrors.copy(password = null))
            }
            MainAction.SubmitAuth -> submitAuth()
            MainAction.SignOut -> signOut()
            // Account actions (sign-in by SMS, register, profile, password, feedback, support).
            is MainAction.ImageCaptchaCodeChanged -> _state.update {
                it.copy(imageCaptchaCode = action.value, authErrors = it.authErrors.copy(imageCaptcha = null))
            }
            is MainAction.VerificationCodeChanged -> _state.update {
                it.copy(verificationCode = action.value, authErrors = it.authErrors.copy(verificationCode = null))
            }
            is MainAction.RegisterPasswordConfirmChanged -> _state.update {
                it.copy(registerPasswordConfirm = action.value, authErrors = it.authErrors.copy(passwordConfirm = null))
            }
            is MainAction.RegisterNicknameChanged -> _state.update { it.copy(nickname = action.value) }
            is MainAction.InvitationCodeChanged -> _state.update { it.copy(invitationCode = action.value) }
            is MainAction.RegisterAvatarChanged -> _state.update { it.copy(registerAvatarUri = action.value.orEmpty()) }
            is MainAction.RegisterGenderChanged -> _state.update { it.copy(registerGender = action.value) }
            is MainAction.RegisterBirthdayChanged -> _state.update { it.copy(registerBirthday = action.value) }
            is MainAction.RegisterProvinceChanged -> _state.update { it.copy(registerProvince = action.value) }
            is MainAction.RegisterCityChanged -> _state.update { it.copy(registerCity = action.value) }
            is MainAction.RegisterDistrictChanged -> _state.update { it.copy(registerDistrict = action.value) }
            is MainAction.RegisterBioChanged -> _state.update { it.copy(registerBio = action.value) }
            MainAction.RefreshImageCaptcha -> loadImageCaptcha()
            MainAction.SendSmsCode -> sendAuthSmsCode()
            MainAction.StartEditProfile -> startEditProfile()
            is MainAction.EditProfileNicknameChanged -> _state.update {
                it.copy(editProfileNickname = action.value, editProfileNicknameError = null)
            }
            is MainAction.EditProfileGenderChanged -> _state.update { it.copy(editProfileGender = action.value) }
            is MainAction.EditProfileBirthdayChanged -> _state.update { it.copy(editProfileBirthday = action.value) }
            is MainAction.EditProfileProvinceChanged -> _state.update { it.copy(editProfileProvince = action.value) }
            is MainAction.EditProfileCityChanged -> _state.update { it.copy(editProfileCity = action.value) }
            is MainAction.EditProfileDistrictChanged -> _state.update { it.copy(editProfileDistrict = action.value) }
            is MainAction.EditProfileBioChanged -> _state.update { it.copy(editProfileBio = action.value) }
            is MainAction.UploadAvatar -> uploadAvatar(action.value)
            MainAction.SaveProfile -> saveProfile()
            MainAction.StartChangePassword -> startChangePassword()
            is MainAction.PasswordVerificationModeChanged -> changeVerificationMode(action.value)
            is MainAction.ChangeOldPasswordChanged -> _state.update {
                it.copy(changeOldPassword = action.value, changePasswordErrors = it.changePasswordErrors.copy(oldPassword = null))
            }
            is MainAction.ChangeNewPasswordChanged -> _state.update {
                it.copy(changeNewPassword = action.value, changePasswordErrors = it.changePasswordErrors.copy(newPassword = null))
            }
            is MainAction.ChangeNewPasswordConfirmChanged -> _state.update {
                it.copy(
                    changeNewPasswordConfirm = action.value,
                    changePasswordErrors = it.changePasswordErrors.copy(newPasswordConfirm = null),
                )
            }
            is MainAction.ChangeSmsCodeChanged -> _state.update {
                it.copy(changeSmsCode = action.value, changePasswordErrors = it.changePasswordErrors.copy(smsCode = null))
            }
            is MainAction.ChangeImageCaptchaCodeChanged -> _state.update {
                it.copy(changeImageCaptchaCode = action.value, changePasswordErrors = it.changePasswordErrors.copy(imageCaptcha = null))
            }
            MainAction.RefreshChangeImageCaptcha -> loadChangeImageCaptcha()
            MainAction.SendChangeSmsCode -> sendChangeSmsCode()
            MainAction.SubmitPasswordChange -> submitPasswordChange()
            // The feedback screen counts up to 2000 characters; longer input is cut there.
            is MainAction.FeedbackContentChanged -> _state.update { it.copy(feedbackContent = action.value.take(2000)) }
            MainAction.SubmitFeedback -> sendFeedback()
            MainAction.OpenSupportContacts -> openSupportContacts()
            MainAction.DismissSupportContacts -> _state.update { it.copy(showSupportContactDialog = false) }
            // Browsing actions (square, search, task detail, favorites, people).
            MainAction.RefreshTasks -> loadTaskFeed(_state.value.taskFeedSort, nextPage = false)
            MainAction.LoadMoreTasks -> loadTaskFeed(_state.value.taskFeedSort, nextPage = true)
            is MainAction.TaskFeedSortChanged -> changeTaskFeedSort(action.value)
            is MainAction.DismissAnnouncement -> _state.update {
                it.copy(dismissedAnnouncementIds = it.dismissedAnnouncementIds + action.announcementId)
            }
            is MainAction.SearchChanged -> _state.update { it.copy(taskSearchKeyword = action.value) }
            MainAction.SubmitSearch, MainAction.RefreshTaskSearch -> loadSearch(nextPage = false)
            MainAction.LoadMoreTaskSearch -> loadSearch(nextPage = true)
            MainAction.ClearSearch -> clearSearch()
            is MainAction.TaskSearchTargetChanged -> changeSearchTarget(action.value)
            MainAction.EnsureSearchLoaded -> ensureSearchLoaded()
            is MainAction.LoadTaskDetail -> loadTaskDetail(action.taskId)
            is MainAction.ToggleFavorite -> toggleFavorite(action.taskId)
            is MainAction.ClaimTask -> claimTask(action.taskId)
            MainAction.ClearClaimedTaskFeedback -> _state.update { it.copy(claimedTaskFeedback = null) }
            MainAction.LoadFavorites -> loadFavorites()
            is MainAction.LoadUserProfile -> loadUserProfile(action.userId)
            is MainAction.ToggleFollow -> toggleFollow(action.userId)
            is MainAction.LoadUserRelations -> loadUserRelations(action.userId, action.type, nextPage = false)
            MainAction.LoadMoreUserRelations -> _state.value.relationOwnerId?.let {
                loadUserRelations(it, _state.value.relationType, nextPage = true)
            }
            // Publishing actions (create form, quote, payment, published tasks, reviews).
            is MainAction.PublishedTabChanged -> selectPublishedTab(action.value)
            MainAction.RefreshPublishedTasks -> refreshPublishedTasks()
            MainAction.LoadMorePublishedTasks -> loadMorePublishedTasks()
            is MainAction.PublishedSearchChanged -> _state.update {
                it.copy(publishedTaskSearch = it.publishedTaskSearch.copy(input = action.value))
            }
            MainAction.SubmitPublishedSearch -> submitPublishedSearch()
            MainAction.ClearPublishedSearch -> {
                publishedSearchJob?.cancel()
                _state.update { it.copy(publishedTaskSearch = ListSearchState()) }
            }
            MainAction.LoadMorePublishedSearch -> loadMorePublishedSearch()
            is MainAction.LoadPublishedTaskDetail -> loadPublishedTaskDetail(action.taskId)
            is MainAction.ClosePublisherTask -> closePublisherTask(action.taskId)
            is MainAction.RefundPublisherTask -> refundPublisherTask(action.taskId)
            is MainAction.DeletePublishedTask -> deletePublishedTask(action.taskId)
            is MainAction.StartEditPublishedTask -> startEditPublishedTask(action.taskId)
            is MainAction.EditPublishedTitleChanged -> editPublishedForm({ it.copy(title = null) }) { it.copy(title = action.value) }
            is MainAction.EditPublishedDescriptionChanged ->
                editPublishedForm({ it.copy(description = null) }) { it.copy(description = action.value) }
            is MainAction.EditPublishedRequirementChanged ->
                editPublishedForm({ it.copy(submitRequirement = null) }) { it.copy(submitRequirement = action.value) }
            is MainAction.EditPublishedClaimDeadlineChanged ->
                editPublishedForm({ it.copy(claimDeadlineAt = null) }) { it.copy(claimDeadlineAt = action.value) }
            is MainAction.EditPublishedDeadlineChanged ->
                editPublishedForm({ it.copy(deadlineAt = null) }) { it.copy(deadlineAt = action.value) }
            is MainAction.EditPublishedStepDescriptionChanged -> editPublishedStep(action.index) { it.copy(description = action.value) }
            MainAction.AddEditPublishedStep -> editPublishedForm({ it }) { form ->
                if (form.instructionSteps.size >= MAX_TASK_INSTRUCTION_STEPS) form
                else form.copy(instructionSteps = form.instructionSteps + TaskInstructionStepForm())
            }
            is MainAction.RemoveEditPublishedStep -> editPublishedForm({ it.copy(instructionSteps = null) }) { form ->
                if (form.instructionSteps.size <= 1) form
                else form.copy(instructionSteps = form.instructionSteps.filterIndexed { index, _ -> index != action.index })
            }
            is MainAction.AddEditImages -> uploadEditImages(action.uris, { maxImagesFor(action.target) - it.imagesFor(action.target).size }) { form, image ->
                form.withImagesFor(action.target, form.imagesFor(action.target) + image)
            }
            is MainAction.RemoveEditImage -> editPublishedForm({ it }) { form ->
                form.withImagesFor(action.target, form.imagesFor(action.target).filter { it.url != action.url })
            }
            is MainAction.AddEditStepImages -> uploadEditImages(
                action.uris,
                { MAX_TASK_STEP_IMAGES - (it.instructionSteps.getOrNull(action.index)?.images?.size ?: MAX_TASK_STEP_IMAGES) },
            ) { form, image ->
                form.copy(instructionSteps = form.instructionSteps.mapIndexed { i, step -> if (i == action.index) step.copy(images = step.images + image) else step })
            }
            is MainAction.RemoveEditStepImage -> editPublishedStep(action.index) { step -> step.copy(images = step.images.filter { it.url != action.url }) }
            MainAction.SubmitEditPublishedTask -> submitEditPublishedTask()
            is MainAction.LoadPublisherSubTaskRecords -> loadPublisherSubTaskRecords(action.taskId, action.status)
            is MainAction.ReviewRemarkChanged -> _state.update { it.copy(reviewRemarks = it.reviewRemarks + (action.subTaskId to action.value)) }
            is MainAction.ApproveSubTask -> reviewSubTask(action.subTaskId, approve = true)
            is MainAction.RejectSubTask -> reviewSubTask(action.subTaskId, approve = false)
            is MainAction.TitleChanged -> changeCreateForm(FIELD_TITLE) { it.copy(title = action.value) }
            is MainAction.DescriptionChanged -> changeCreateForm(FIELD_DESCRIPTION) { it.copy(description = action.value) }
            is MainAction.RequirementChanged -> changeCreateForm(FIELD_SUBMIT_REQUIREMENT) { it.copy(submitRequirement = action.value) }
            is MainAction.UnitPriceChanged -> changeCreateForm(FIELD_UNIT_PRICE) { it.copy(unitPrice = action.value) }
            is MainAction.TotalCountChanged -> changeCreateForm(FIELD_TOTAL_COUNT) { it.copy(totalCount = action.value) }
            is MainAction.ClaimDeadlineChanged -> changeCreateForm(FIELD_CLAIM_DEADLINE) { it.copy(claimDeadlineAt = action.value) }
            is MainAction.DeadlineChanged -> changeCreateForm(FIELD_DEADLINE) { it.copy(deadlineAt = action.value) }
            is MainAction.InstructionStepDescriptionChanged -> changeCreateForm(FIELD_INSTRUCTION_STEPS) { it.withStep(action.index) { step -> step.copy(description = action.value) } }
            MainAction.AddInstructionStep -> changeCreateForm(null) { it.copy(instructionSteps = (it.instructionSteps + TaskInstructionStepForm()).take(MAX_TASK_INSTRUCTION_STEPS)) }
            is MainAction.RemoveInstructionStep -> changeCreateForm(null) { it.copy(instructionSteps = it.instructionSteps.filterIndexed { i, _ -> i != action.index }.ifEmpty { listOf(TaskInstructionStepForm()) }) }
            is MainAction.AddCreateImages -> addCreateImages(action.target, action.uris)
            is MainAction.RemoveCreateImage -> changeCreateForm(null) { it.withImagesFor(action.target, it.imagesFor(action.target).filterNot { image -> image.url == action.url }) }
            is MainAction.AddCreateStepImages -> addCreateStepImages(action.index, action.uris)
            is MainAction.RemoveCreateStepImage -> changeCreateForm(null) { it.withStep(action.index) { step -> step.copy(images = step.images.filterNot { image -> image.url == action.url }) } }
            MainAction.CreateTaskScrollHandled -> _state.update { it.copy(createTaskScrollToField = null) }
            MainAction.SubmitCreateTask -> submitCreateTask()
            MainAction.EditCreateTask -> _state.update { it.copy(createTaskStep = CreateTaskStep.Editing) }
            is MainAction.ConfirmCreateTask -> createPublisherTask(action.paymentMethod)
            MainAction.CreatePendingTask -> createPublisherTask(null)
            MainAction.StartNewCreateTask -> restartCreateTask(CreateTaskForm())
            MainAction.ReuseCreatedTask -> _state.value.createdTaskFeedback?.let { restartCreateTask(it.snapshot) }
            is MainAction.PayPublisherTask -> payForTask(action.taskId, action.paymentMethod)
            is MainAction.CancelPendingPaymentTask -> cancelPendingPayment(action.taskId)
            is MainAction.ExternalCheckoutOpened -> onExternalCheckoutOpened(action.opened)
            is MainAction.RefreshExternalPaymentStatus -> viewModelScope.launch { checkTaskPayment(action.taskId) }
            is MainAction.RefreshExternalRechargeStatus -> viewModelScope.launch { checkRecharge(action.rechargeOrderId) }
            // Received-order actions (orders tabs, submit, cancel, appeal, search).
            is MainAction.ReceivedOrderStatusChanged -> changeReceivedOrderStatus(action.value)
            MainAction.RefreshOrders -> loadReceivedOrders(_state.value.receivedOrderStatus)
            MainAction.LoadMoreOrders -> loadMoreReceivedOrders()
            is MainAction.CancelSubTask -> cancelSubTask(action.subTaskId)
            is MainAction.ConfirmReject -> confirmReject(action.subTaskId)
            is MainAction.AppealReject -> appealReject(action.subTaskId, action.appealReason)
            MainAction.ClearRejectAppealFeedback -> _state.update { it.copy(rejectAppealFeedback = null) }
            is MainAction.OrdersSearchChanged -> _state.update { it.copy(receivedOrderSearch = it.receivedOrderSearch.copy(input = action.value)) }
            MainAction.SubmitOrdersSearch -> submitOrdersSearch()
            MainAction.ClearOrdersSearch -> clearOrdersSearch()
            MainAction.LoadMoreOrdersSearch -> loadMoreOrdersSearch()
            is MainAction.SubTaskDraftChanged -> _state.update { it.copy(subTaskDrafts = it.subTaskDrafts + (action.subTaskId to action.value)) }
            is MainAction.UploadSubTaskAttachments -> uploadSubTaskAttachments(action.subTaskId, action.values)
            is MainAction.ClearSubTaskAttachment -> clearSubTaskAttachment(action.subTaskId, action.url)
            is MainAction.SubmitSubTask -> submitSubTask(action.subTaskId)
            // Wallet and bills actions.
            MainAction.RefreshWallet -> refreshWallet()
            is MainAction.WithdrawWallet -> withdrawWallet(action)
            is MainAction.RechargeWallet -> rechargeWallet(action.amount)
            MainAction.LoadWalletTransactions -> loadWalletTransactions()
            else -> Unit
        }
    }

    // region Account

    private var smsCountdownJob: Job? = null
    private var changeSmsCountdownJob: Job? = null

    /**
     * Switches the auth form to [mode] and clears its errors. SMS sign-in and registration need an
     * image captcha before a code can be sent, so one is loaded when none is held yet.
     */
    private fun changeAuthMode(mode: AuthMode) {
        _state.update { it.copy(authMode = mode, authErrors = AuthErrors()) }
        if (mode != AuthMode.Login && _state.value.imageCaptchaId.isBlank()) loadImageCaptcha()
    }

    /** Shows [errors] on the auth form; true when there is any, so the caller sends no request. */
    private fun hasAuthErrors(errors: AuthErrors): Boolean {
        if (errors == AuthErrors()) return false
        _state.update { it.copy(authErrors = errors) }
        return true
    }

    /** Loads a new image captcha for the auth form; the typed captcha code is cleared. */
    private fun loadImageCaptcha() {
        if (_state.value.isLoadingImageCaptcha) return
        _state.update { it.copy(isLoadingImageCaptcha = true) }
        viewModelScope.launch {
            val result = runRequest { fetchImageCaptcha() }
            _state.update { state ->
                result.fold(
                    onSuccess = {
                        state.copy(
                            isLoadingImageCaptcha = false,
                            imageCaptchaId = it.captchaId,
                            imageCaptchaBase64 = it.imageBase64,
                            imageCaptchaCode = "",
                        )
                    },
                    onFailure = { state.copy(isLoadingImageCaptcha = false, notice = Notice(messageOf(it))) },
                )
            }
        }
    }

    /**
     * Sends the SMS code of the auth form's mode (login or register scene) to the typed mobile,
     * guarded by the typed image captcha. On success the button counts down from the server's
     * resend_after; the captcha is used up either way, so a new one is loaded.
     */
    private fun sendAuthSmsCode() {
        val current = _state.value
        if (current.isSendingSmsCode || current.smsResendSeconds > 0) return
        val errors = current.authErrors.copy(
            mobile = "请输入手机号".takeIf { current.mobile.isBlank() },
            imageCaptcha = "请输入图片验证码".takeIf { current.imageCaptchaCode.isBlank() },
        )
        if (errors.mobile != null || errors.imageCaptcha != null) {
            _state.update { it.copy(authErrors = errors) }
            return
        }
        val scene = if (current.authMode == AuthMode.Register) SMS_SCENE_REGISTER else SMS_SCENE_LOGIN
        _state.update { it.copy(isSendingSmsCode = true) }
        viewModelScope.launch {
            runRequest {
                sendSmsCode(SendSmsCodeRequest(current.mobile.trim(), scene, current.imageCaptchaId, current.imageCaptchaCode.trim()))
            }
                .onSuccess { sent ->
                    _state.update { it.copy(notice = Notice("验证码已发送")) }
                    smsCountdownJob?.cancel()
                    smsCountdownJob = countDown(sent.resendAfter) { state, left -> state.copy(smsResendSeconds = left) }
                }
                .onFailure { error -> _state.update { it.copy(notice = Notice(messageOf(error))) } }
            _state.update { it.copy(isSendingSmsCode = false) }
            loadImageCaptcha()
        }
    }

    /** Counts [seconds] down to 0, one step a second, writing each value into the state with [set]. */
    private fun countDown(seconds: Int, set: (MainUiState, Int) -> MainUiState): Job = viewModelScope.launch {
        for (left in seconds downTo 0) {
            _state.update { set(it, left) }
            if (left > 0) delay(1000)
        }
    }

    /**
     * Checks the register form (mobile, SMS code, the password policy and its confirmation) before
     * any request; then registers, signs in with the new password and, when an avatar was picked,
     * uploads it to the new account.
     */
    private fun submitRegister(current: MainUiState) {
        val mobile = current.mobile.trim()
        val errors = AuthErrors(
            mobile = "请输入手机号".takeIf { mobile.isEmpty() },
            password = passwordValidationMessage(current.password),
            passwordConfirm = "两次输入的密码不一致".takeIf { current.registerPasswordConfirm != current.password },
            verificationCode = "请输入短信验证码".takeIf { current.verificationCode.isBlank() },
        )
        if (hasAuthErrors(errors)) return
        val request = RegisterRequest(
            mobile = mobile,
            password = current.password,
            verificationCode = current.verificationCode.trim(),
            nickname = current.nickname.trim().ifEmpty { null },
            inviteCode = current.invitationCode.trim().ifEmpty { null },
            gender = current.registerGender,
            birthday = current.registerBirthday.trim().ifEmpty { null },
            province = current.registerProvince.trim().ifEmpty { null },
            city = current.registerCity.trim().ifEmpty { null },
            district = current.registerDistrict.trim().ifEmpty { null },
            bio = current.registerBio.trim().ifEmpty { null },
        )
        signIn(avatarUri = current.registerAvatarUri) {
            repository.request { register(request) }
            login(LoginRequest(mobile, current.password))
        }
    }

    /**
     * Uploads the picked image at [uri] with the session's Authorization; like [runAuthorized], a
     * refused session opens the sign-in dialog.
     */
    private suspend fun uploadPicked(uri: String): Result<UploadImageData> = runAuthorized { auth ->
        ApiResponse(API_SUCCESS_CODE, "", repository.uploadImage(getApplication(), auth, uri))
    }

    /**
     * Binds the avatar picked during registration to the account just signed in, then keeps the
     * new profile. A failed upload is reported and leaves the sign-in in place.
     */
    private fun uploadRegisterAvatar(uri: String) {
        viewModelScope.launch {
            uploadPicked(uri)
                .mapCatching { image ->
                    runAuthorized { auth -> updateProfile(auth, UpdateProfileRequest(avatarImageId = image.id)) }.getOrThrow()
                }
                .onSuccess(::storeProfile)
                .onFailure { error ->
                    showFailure(error)
                    refreshMe()
                }
        }
    }

    /**
     * Keeps [profile] as the signed-in user's profile, in the state and in the prefs for the next
     * start. A profile of another user than the session's (an answer that arrives after signing
     * out) is dropped.
     */
    private fun storeProfile(profile: UserMeData) {
        if (_state.value.session?.user?.id != profile.id) return
        preferences.edit()
            .putString(AUTH_KEY_PROFILE_JSON, json.encodeToString(UserMeData.serializer(), profile))
            .putInt(AUTH_KEY_PROFILE_USER_ID, profile.id)
            .apply()
        _state.update { it.copy(userProfile = profile) }
    }

    /** Opening the profile tab refreshes the signed-in user's profile and counts. */
    private fun onAccountScreen(route: String?) {
        if (route == MainTab.Profile.route && _state.value.session != null) refreshMe()
    }

    /** Fills the profile editor from the current profile; no new avatar is uploaded yet. */
    private fun startEditProfile() {
        _state.update {
            val profile = it.userProfile
            it.copy(
                editProfileNickname = profile?.nickname ?: it.session?.user?.nickname.orEmpty(),
                editProfileAvatarUrl = profile?.avatarUrl.orEmpty(),
                editProfileAvatarImageId = null,
                editProfileGender = profile?.gender ?: 0,
                editProfileBirthday = profile?.birthday.orEmpty(),
                editProfileProvince = profile?.province.orEmpty(),
                editProfileCity = profile?.city.orEmpty(),
                editProfileDistrict = profile?.district.orEmpty(),
                editProfileBio = profile?.bio.orEmpty(),
                editProfileNicknameError = null,
            )
        }
    }

    /**
     * Uploads the picked avatar; the editor then shows it, and saving binds its image id to the
     * account.
     */
    private fun uploadAvatar(uri: String) {
        if (_state.value.isUploadingAvatar) return
        _state.update { it.copy(isUploadingAvatar = true) }
        viewModelScope.launch {
            uploadPicked(uri)
                .onSuccess { image ->
                    _state.update { it.copy(editProfileAvatarUrl = image.url, editProfileAvatarImageId = image.id) }
                }
                .onFailure(::showFailure)
            _state.update { it.copy(isUploadingAvatar = false) }
        }
    }

    /**
     * Saves the editor's fields (a blank nickname is refused first); on success the profile is
     * kept, profileSaveSignal moves on (the editor closes) and a notice confirms it.
     */
    private fun saveProfile() {
        val current = _state.value
        if (current.isSavingProfile) return
        val nickname = current.editProfileNickname.trim()
        if (nickname.isEmpty()) {
            _state.update { it.copy(editProfileNicknameError = "请输入昵称") }
            return
        }
        val request = UpdateProfileRequest(
            nickname = nickname,
            avatarImageId = current.editProfileAvatarImageId,
            gender = current.editProfileGender,
            birthday = current.editProfileBirthday.trim(),
            province = current.editProfileProvince.trim(),
            city = current.editProfileCity.trim(),
            district = current.editProfileDistrict.trim(),
            bio = current.editProfileBio.trim(),
        )
        _state.update { it.copy(isSavingProfile = true) }
        viewModelScope.launch {
            runAuthorized { auth -> updateProfile(auth, request) }
                .onSuccess { profile ->
                    storeProfile(profile)
                    _state.update {
                        it.copy(
                            editProfileAvatarImageId = null,
                            profileSaveSignal = it.profileSaveSignal + 1,
                            notice = Notice("资料已保存"),
                        )
                    }
                }
                .onFailure(::showFailure)
            _state.update { it.copy(isSavingProfile = false) }
        }
    }

    /** Opens the change-password form empty, verifying by the old password. */
    private fun startChangePassword() {
        _state.update {
            it.copy(
                passwordVerificationMode = PasswordVerificationMode.OldPassword,
                changeOldPassword = "",
                changeNewPassword = "",
                changeNewPasswordConfirm = "",
                changeSmsCode = "",
                changeImageCaptchaId = "",
                changeImageCaptchaBase64 = "",
                changeImageCaptchaCode = "",
                changePasswordErrors = ChangePasswordErrors(),
            )
        }
    }

    /** Switches the verification mode and clears the errors; SMS mode loads a captcha if none is held. */
    private fun changeVerificationMode(mode: PasswordVerificationMode) {
        _state.update { it.copy(passwordVerificationMode = mode, changePasswordErrors = ChangePasswordErrors()) }
        if (mode == PasswordVerificationMode.Sms && _state.value.changeImageCaptchaId.isBlank()) loadChangeImageCaptcha()
    }

    /** Loads a new image captcha for the change-password form; the typed captcha code is cleared. */
    private fun loadChangeImageCaptcha() {
        if (_state.value.isLoadingChangeImageCaptcha) return
        _state.update { it.copy(isLoadingChangeImageCaptcha = true) }
        viewModelScope.launch {
            val result = runRequest { fetchImageCaptcha() }
            _state.update { state ->
                result.fold(
                    onSuccess = {
                        state.copy(
                            isLoadingChangeImageCaptcha = false,
                            changeImageCaptchaId = it.captchaId,
                            changeImageCaptchaBase64 = it.imageBase64,
                            changeImageCaptchaCode = "",
                        )
                    },
                    onFailure = { state.copy(isLoadingChangeImageCaptcha = false, notice = Notice(messageOf(it))) },
                )
            }
        }
    }

    /** The mobile the account is bound to, as the change-password screen shows it. */
    private fun boundMobile(state: MainUiState): String = (state.userProfile?.mobile ?: state.mobile).trim()

    /**
     * Sends a reset_password SMS code to the bound mobile, guarded by the typed image captcha; on
     * success the button counts down from resend_after. A new captcha is loaded either way.
     */
    private fun sendChangeSmsCode() {
        val current = _state.value
        if (current.isSendingChangeSmsCode || current.changeSmsResendSeconds > 0) return
        if (current.changeImageCaptchaCode.isBlank()) {
            _state.update { it.copy(changePasswordErrors = it.changePasswordErrors.copy(imageCaptcha = "请输入图片验证码")) }
            return
        }
        _state.update { it.copy(isSendingChangeSmsCode = true) }
        viewModelScope.launch {
            runRequest {
                sendSmsCode(
                    SendSmsCodeRequest(
                        boundMobile(current),
                        SMS_SCENE_RESET_PASSWORD,
                        current.changeImageCaptchaId,
                        current.changeImageCaptchaCode.trim(),
                    ),
                )
            }
                .onSuccess { sent ->
                    _state.update { it.copy(notice = Notice("验证码已发送")) }
                    changeSmsCountdownJob?.cancel()
                    changeSmsCountdownJob = countDown(sent.resendAfter) { state, left -> state.copy(changeSmsResendSeconds = left) }
                }
                .onFailure { error -> _state.update { it.copy(notice = Notice(messageOf(error))) } }
            _state.update { it.copy(isSendingChangeSmsCode = false) }
            loadChangeImageCaptcha()
        }
    }

    /**
     * Checks the form (old password or SMS code, the password policy, the confirmation) before any
     * request, then changes the password by the old one or resets it by the SMS code. Every session
     * of the account ends with it, so the app signs out here and asks for a new sign-in, with the
     * bound mobile filled in.
     */
    private fun submitPasswordChange() {
        val current = _state.value
        if (current.isSubmittingPasswordChange) return
        val byOldPassword = current.passwordVerificationMode == PasswordVerificationMode.OldPassword
        val errors = ChangePasswordErrors(
            oldPassword = "请输入旧密码".takeIf { byOldPassword && current.changeOldPassword.isEmpty() },
            newPassword = passwordValidationMessage(current.changeNewPassword),
            newPasswordConfirm = "两次输入的密码不一致".takeIf { current.changeNewPasswordConfirm != current.changeNewPassword },
            smsCode = "请输入短信验证码".takeIf { !byOldPassword && current.changeSmsCode.isBlank() },
        )
        if (errors != ChangePasswordErrors()) {
            _state.update { it.copy(changePasswordErrors = errors) }
            return
        }
        val mobile = boundMobile(current)
        _state.update { it.copy(isSubmittingPasswordChange = true) }
        viewModelScope.launch {
            val result = if (byOldPassword) {
                runAuthorized { auth ->
                    changePassword(auth, ChangePasswordRequest(current.changeOldPassword, current.changeNewPassword))
                }
            } else {
                runRequest { resetPassword(ResetPasswordRequest(mobile, current.changeSmsCode.trim(), current.changeNewPassword)) }
            }
            result
                .onSuccess {
                    val signal = _state.value.passwordChangeSuccessSignal + 1
                    signOut()
                    _state.update {
                        it.copy(
                            mobile = mobile,
                            passwordChangeSuccessSignal = signal,
                            notice = Notice("密码已修改，请使用新密码重新登录"),
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(isSubmittingPasswordChange = false) }
                    showFailure(error)
                }
        }
    }

    /**
     * Sends the feedback text (trimmed; fewer than 5 characters is refused before any request); on
     * success the text is cleared and a thank-you notice shows.
     */
    private fun sendFeedback() {
        val current = _state.value
        if (current.isSubmittingFeedback) return
        val content = current.feedbackContent.trim()
        if (content.length < 5) {
            _state.update { it.copy(notice = Notice("反馈内容至少 5 个字")) }
            return
        }
        _state.update { it.copy(isSubmittingFeedback = true) }
        viewModelScope.launch {
            runAuthorized { auth -> submitFeedback(auth, UserFeedbackRequest(content)) }
                .onSuccess { _state.update { it.copy(feedbackContent = "", notice = Notice("感谢你的反馈，我们会认真查看")) } }
                .onFailure(::showFailure)
            _state.update { it.copy(isSubmittingFeedback = false) }
        }
    }

    /** Opens the support dialog and loads the contacts into it (or the error text). */
    private fun openSupportContacts() {
        _state.update { it.copy(showSupportContactDialog = true, isLoadingSupportContacts = true, supportContactsError = null) }
        viewModelScope.launch {
            val result = runAuthorized { auth -> fetchSupportContacts(auth) }
            _state.update { state ->
                result.fold(
                    onSuccess = { state.copy(isLoadingSupportContacts = false, supportContacts = it.list) },
                    onFailure = { state.copy(isLoadingSupportContacts = false, supportContactsError = messageOf(it)) },
                )
            }
        }
    }

    // endregion

    // region Browsing

    private var taskFeedJob: Job? = null
    private var taskSearchJob: Job? = null
    private var taskDetailId: Int? = null
    private var userProfileLoadingId: Int? = null
    private var userRelationsJob: Job? = null

    /**
     * Loads page 1 of the square feed for [sort] into its bucket (and the active announcements), or
     * with [nextPage] appends the next page of the current sort's bucket. A refresh cancels any feed
     * load still running; a next page is skipped while a load runs or the bucket has no more pages.
     * On failure the old bucket stays and the message is kept in taskFeedErrors under the sort's key.
     */
    private fun loadTaskFeed(sort: TaskSquareSort, nextPage: Boolean) {
        val current = _state.value
        val bucket = current.taskFeedBucket(sort)
        if (nextPage && (!bucket.hasMore || current.isLoadingTasks || current.isLoadingMoreTasks)) return
        taskFeedJob?.cancel()
        val page = if (nextPage) bucket.page + 1 else 1
        _state.update { it.copy(isLoadingTasks = !nextPage, isLoadingMoreTasks = nextPage) }
        taskFeedJob = viewModelScope.launch {
            // Announcements arrive with the feed: added above cards already shown, the list would
            // keep its first card in place and scroll them out of sight.
            val announcements = if (nextPage) null else async { runRequest { fetchActiveAnnouncements() } }
            val result = runRequest {
                fetchTaskSquare(authorization, keyword = null, sortBy = sort.apiValue, page = page, pageSize = TASK_FEED_PAGE_SIZE)
            }
            val active = announcements?.await()?.getOrNull()?.list
            _state.update { state ->
                val done = state.copy(isLoadingTasks = false, isLoadingMoreTasks = false, announcements = active ?: state.announcements)
                result.fold(
                    onSuccess = { data ->
                        val tasks = if (nextPage) state.taskFeedBucket(sort).tasks.appendPage(data.list) { it.taskId } else data.list
                        done.copy(
                            taskFeedBuckets = state.taskFeedBuckets + (sort.apiValue to TaskFeedBucket(
                                tasks = tasks,
                                page = page,
                                total = data.total,
                                hasMore = data.list.isNotEmpty() && tasks.size < data.total,
                                hasLoaded = true,
                            )),
                            taskFeedErrors = state.taskFeedErrors - sort.apiValue,
                            favoriteTaskIds = state.favoriteTaskIds.withFavorites(data.list),
                        )
                    },
                    onFailure = { error -> done.copy(taskFeedErrors = state.taskFeedErrors + (sort.apiValue to messageOf(error))) },
                )
            }
        }
    }

    /** Selects [sort]; its feed is fetched only when that bucket has never loaded. */
    private fun changeTaskFeedSort(sort: TaskSquareSort) {
        _state.update { it.copy(taskFeedSort = sort) }
        if (!_state.value.taskFeedBucket(sort).hasLoaded) loadTaskFeed(sort, nextPage = false)
    }

    /** Entering the square loads the current sort's feed unless it has loaded or is loading. */
    private fun onBrowsingScreen(route: String?) {
        val current = _state.value
        if (route == MainTab.Square.route && !current.taskFeedBucket().hasLoaded && !current.isLoadingTasks) {
            loadTaskFeed(current.taskFeedSort, nextPage = false)
        }
    }

    /**
     * Searches the current target with the box's keyword: page 1 (replacing the results), or with
     * [nextPage] the next page appended while that target has more. Tasks are searched on the
     * square (a blank keyword lists every open task); users need a keyword, so a blank one only
     * empties the user results.
     */
    private fun loadSearch(nextPage: Boolean) {
        val current = _state.value
        val users = current.taskSearchTarget == TaskSearchTarget.Users
        val keyword = current.taskSearchKeyword.trim()
        if (nextPage) {
            val hasMore = if (users) current.hasMoreUserSearch else current.hasMoreTaskSearch
            if (!hasMore || current.isLoadingTaskSearch || current.isLoadingMoreTaskSearch) return
        }
        taskSearchJob?.cancel()
        if (users && keyword.isEmpty()) {
            _state.update {
                it.copy(
                    userSearchResults = emptyList(), userSearchKeyword = "", userSearchPage = 1, userSearchTotal = 0,
                    hasMoreUserSearch = false, userSearchLoaded = false, userSearchError = null,
                    isLoadingTaskSearch = false, isLoadingMoreTaskSearch = false,
                )
            }
            return
        }
        val page = if (!nextPage) 1 else if (users) current.userSearchPage + 1 else current.taskSearchPage + 1
        _state.update { it.copy(isLoadingTaskSearch = !nextPage, isLoadingMoreTaskSearch = nextPage) }
        taskSearchJob = viewModelScope.launch {
            if (users) {
                val result = runRequest { searchUsers(authorization, keyword = keyword, page = page, pageSize = USER_SEARCH_PAGE_SIZE) }
                _state.update { state ->
                    val done = state.copy(isLoadingTaskSearch = false, isLoadingMoreTaskSearch = false)
                    result.fold(
                        onSuccess = { data ->
                            val list = if (nextPage) state.userSearchResults.appendPage(data.list) { it.id } else data.list
                            done.copy(
                                userSearchResults = list, userSearchKeyword = keyword, userSearchPage = page,
                                userSearchTotal = data.total, hasMoreUserSearch = data.list.isNotEmpty() && list.size < data.total,
                                userSearchLoaded = true, userSearchError = null,
                            )
                        },
                        onFailure = { error -> done.copy(userSearchError = messageOf(error)) },
                    )
                }
            } else {
                val result = runRequest {
                    fetchTaskSquare(authorization, keyword.ifEmpty { null }, TASK_SEARCH_SORT.apiValue, page, TASK_FEED_PAGE_SIZE)
                }
                _state.update { state ->
                    val done = state.copy(isLoadingTaskSearch = false, isLoadingMoreTaskSearch = false)
                    result.fold(
                        onSuccess = { data ->
                            val list = if (nextPage) state.taskSearchResults.appendPage(data.list) { it.taskId } else data.list
                            done.copy(
                                taskSearchResults = list, taskSearchPage = page, taskSearchTotal = data.total,
                                hasMoreTaskSearch = data.list.isNotEmpty() && list.size < data.total,
                                taskSearchLoaded = true, taskSearchError = null,
                                favoriteTaskIds = state.favoriteTaskIds.withFavorites(data.list),
                            )
                        },
                        onFailure = { error -> done.copy(taskSearchError = messageOf(error)) },
                    )
                }
            }
        }
    }

    /** Empties the box and both targets' results, leaving search mode. */
    private fun clearSearch() {
        taskSearchJob?.cancel()
        _state.update {
            it.copy(
                taskSearchKeyword = "", taskSearchResults = emptyList(), taskSearchPage = 1, taskSearchTotal = 0,
                hasMoreTaskSearch = false, taskSearchLoaded = false, taskSearchError = null,
                userSearchKeyword = "", userSearchResults = emptyList(), userSearchPage = 1, userSearchTotal = 0,
                hasMoreUserSearch = false, userSearchLoaded = false, userSearchError = null,
                isLoadingTaskSearch = false, isLoadingMoreTaskSearch = false,
            )
        }
    }

    /**
     * Switches the search target. With a keyword in the box the new target is searched for it;
     * without one only an unloaded task target is filled (users cannot be listed without a keyword).
     */
    private fun changeSearchTarget(target: TaskSearchTarget) {
        _state.update { it.copy(taskSearchTarget = target) }
        val current = _state.value
        if (current.taskSearchKeyword.isNotBlank()) {
            if (target == TaskSearchTarget.Tasks || current.userSearchKeyword != current.taskSearchKeyword.trim()) loadSearch(false)
        } else {
            ensureSearchLoaded()
        }
    }

    /** On entering search: the task target lists the square's tasks once, before any keyword. */
    private fun ensureSearchLoaded() {
        val current = _state.value
        if (current.taskSearchTarget == TaskSearchTarget.Tasks && !current.taskSearchLoaded && !current.isLoadingTaskSearch) {
            loadSearch(nextPage = false)
        }
    }

    /**
     * Loads a task's detail. Another task's detail is cleared first (the screen then shows its
     * loading text); the same task reloads quietly. A repeat while that task is loading is ignored,
     * and the answer for a task no longer wanted is dropped. The reply's favorite flag updates
     * favoriteTaskIds.
     */
    private fun loadTaskDetail(taskId: Int) {
        if (_state.value.isLoadingDetail && taskDetailId == taskId) return
        taskDetailId = taskId
        _state.update {
            it.copy(isLoadingDetail = true, selectedTask = it.selectedTask?.takeIf { task -> task.taskId == taskId })
        }
        viewModelScope.launch {
            val result = runRequest { fetchTaskDetail(authorization = authorization, taskId = taskId) }
            if (taskDetailId != taskId) return@launch
            _state.update { state ->
                result.fold(
                    onSuccess = { task ->
                        state.copy(
                            isLoadingDetail = false,
                            selectedTask = task,
                            favoriteTaskIds = if (task.isFavorited) state.favoriteTaskIds + taskId else state.favoriteTaskIds - taskId,
                        )
                    },
                    onFailure = { error -> state.copy(isLoadingDetail = false, notice = Notice(messageOf(error))) },
                )
            }
        }
    }

    /**
     * Shows the dialog that leads to sign-in and returns false when there is no session.
     */
    private fun requireSession(): Boolean {
        if (_state.value.session != null) return true
        _state.update {
            it.copy(notice = Notice("请先登录后再操作", level = NoticeLevel.Dialog, title = "需要登录", action = NoticeAction.GoLogin))
        }
        return false
    }

    /**
     * Favorites the task, or un-favorites it when it is in favoriteTaskIds. The reply's state goes
     * into favoriteTaskIds and the open detail; an un-favorited task leaves the favorites list, and a
     * newly favorited one reloads that list.
     */
    private fun toggleFavorite(taskId: Int) {
        if (!requireSession()) return
        val favorite = taskId !in _state.value.favoriteTaskIds
        viewModelScope.launch {
            runAuthorized { auth -> if (favorite) favoriteTask(auth, taskId) else unfavoriteTask(auth, taskId) }
                .onSuccess { data ->
                    _state.update { state ->
                        state.copy(
                            favoriteTaskIds = if (data.isFavorited) state.favoriteTaskIds + data.taskId else state.favoriteTaskIds - data.taskId,
                            favoriteTasks = if (data.isFavorited) state.favoriteTasks else state.favoriteTasks.filter { it.taskId != data.taskId },
                            selectedTask = state.selectedTask?.let { task ->
                                if (task.taskId == data.taskId) task.copy(isFavorited = data.isFavorited) else task
                            },
                        )
                    }
                    if (data.isFavorited) loadFavorites()
                }
                .onFailure { error -> showFailure(error) }
        }
    }

    /** A refusal other than an expired session (which opens its own dialog) as a banner. */
    private fun showFailure(error: Throwable) {
        if (error is ApiException && error.code == UNAUTHORIZED_CODE) return
        _state.update { it.copy(notice = Notice(messageOf(error))) }
    }

    /**
     * Claims the task: on success it joins claimedTaskIds, the "claimed" dialog opens for it and the
     * detail reloads (one place fewer). A refusal shows the server's message.
     */
    private fun claimTask(taskId: Int) {
        if (!requireSession()) return
        viewModelScope.launch {
            runAuthorized { auth -> claimTask(auth, taskId) }
                .onSuccess { data ->
                    _state.update {
                        it.copy(
                            claimedTaskIds = it.claimedTaskIds + taskId,
                            claimedTaskFeedback = ClaimedTaskFeedback(taskId, data.subTaskNo),
                        )
                    }
                    loadTaskDetail(taskId)
                }
                .onFailure { error -> showFailure(error) }
        }
    }

    /** Page 1 of the signed-in user's favorite tasks; a failure keeps the list already shown. */
    private fun loadFavorites() {
        if (!requireSession()) return
        _state.update { it.copy(isLoadingFavorites = true, favoritesError = null) }
        viewModelScope.launch {
            val result = runAuthorized { auth -> fetchFavoriteTasks(auth, page = 1, pageSize = TASK_FEED_PAGE_SIZE) }
            _state.update { state ->
                result.fold(
                    onSuccess = { data ->
                        state.copy(
                            isLoadingFavorites = false,
                            favoriteTasks = data.list,
                            favoriteTaskIds = state.favoriteTaskIds + data.list.map { it.taskId },
                        )
                    },
                    onFailure = { error -> state.copy(isLoadingFavorites = false, favoritesError = messageOf(error)) },
                )
            }
        }
    }

    /**
     * Loads a user's public profile and the first page of their tasks. Another user's profile is
     * cleared first; a repeat while the same user is loading is ignored.
     */
    private fun loadUserProfile(userId: Int) {
        if (userProfileLoadingId == userId) return
        userProfileLoadingId = userId
        _state.update {
            val same = it.viewedUserProfile?.id == userId
            it.copy(
                isLoadingUserProfile = true,
                userProfileError = null,
                viewedUserProfile = it.viewedUserProfile.takeIf { same },
                viewedUserTasks = if (same) it.viewedUserTasks else emptyList(),
            )
        }
        viewModelScope.launch {
            val profile = runRequest { fetchUserProfile(authorization = authorization, userId = userId) }
            val tasks = runRequest {
                fetchUserTasks(authorization = authorization, userId = userId, page = 1, pageSize = TASK_FEED_PAGE_SIZE)
            }
            if (userProfileLoadingId != userId) return@launch
            userProfileLoadingId = null
            _state.update { state ->
                state.copy(
                    isLoadingUserProfile = false,
                    viewedUserProfile = profile.getOrNull() ?: state.viewedUserProfile,
                    viewedUserTasks = tasks.getOrNull()?.list ?: state.viewedUserTasks,
                    userProfileError = (profile.exceptionOrNull() ?: tasks.exceptionOrNull())?.let(::messageOf),
                )
            }
        }
    }

    /**
     * Follows the user, or unfollows when the profile or list row on hand says they are followed.
     * The server's updated profile replaces the viewed profile and that user's rows in the relation
     * and user-search lists; the viewer's own following count moves with it.
     */
    private fun toggleFollow(userId: Int) {
        if (!requireSession() || _state.value.isTogglingFollow) return
        val current = _state.value
        val following = (current.viewedUserProfile?.takeIf { it.id == userId }
            ?: current.relationUsers.firstOrNull { it.id == userId }
            ?: current.userSearchResults.firstOrNull { it.id == userId })?.isFollowing == true
        _state.update { it.copy(isTogglingFollow = true) }
        viewModelScope.launch {
            runAuthorized { auth -> if (following) unfollowUser(auth, userId) else followUser(auth, userId) }
                .onSuccess { profile ->
                    val delta = (if (profile.isFollowing) 1 else 0) - (if (following) 1 else 0)
                    _state.update { state ->
                        state.copy(
                            isTogglingFollow = false,
                            viewedUserProfile = state.viewedUserProfile?.let { viewed ->
                                when {
                                    viewed.id == userId -> profile
                                    viewed.isSelf -> viewed.copy(followingCount = viewed.followingCount + delta)
                                    else -> viewed
                                }
                            },
                            relationUsers = state.relationUsers.map { if (it.id == userId) profile else it },
                            userSearchResults = state.userSearchResults.map { if (it.id == userId) profile else it },
                            userProfile = state.userProfile?.let { it.copy(followingCount = it.followingCount + delta) },
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(isTogglingFollow = false) }
                    showFailure(error)
                }
        }
    }

    /**
     * Loads page 1 of [userId]'s following or followers list ([type]); another owner's or type's
     * rows are cleared first. With [nextPage] the next page of the list on hand is appended while
     * it has more.
     */
    private fun loadUserRelations(userId: Int, type: UserRelationType, nextPage: Boolean) {
        val current = _state.value
        if (nextPage && (!current.hasMoreRelationUsers || current.isLoadingRelationUsers || current.isLoadingMoreRelationUsers)) return
        userRelationsJob?.cancel()
        val page = if (nextPage) current.relationUsersPage + 1 else 1
        _state.update {
            val same = it.relationOwnerId == userId && it.relationType == type
            it.copy(
                relationOwnerId = userId,
                relationType = type,
                relationUsers = if (same) it.relationUsers else emptyList(),
                relationUsersTotal = if (same) it.relationUsersTotal else 0,
                hasMoreRelationUsers = same && it.hasMoreRelationUsers,
                isLoadingRelationUsers = !nextPage,
                isLoadingMoreRelationUsers = nextPage,
                relationUsersError = null,
            )
        }
        userRelationsJob = viewModelScope.launch {
            val result = runRequest {
                if (type == UserRelationType.Followers) {
                    fetchUserFollowers(authorization, userId = userId, page = page, pageSize = USER_RELATION_PAGE_SIZE)
                } else {
                    fetchUserFollowing(authorization, userId = userId, page = page, pageSize = USER_RELATION_PAGE_SIZE)
                }
            }
            _state.update { state ->
                val done = state.copy(isLoadingRelationUsers = false, isLoadingMoreRelationUsers = false)
                result.fold(
                    onSuccess = { data ->
                        val list = if (nextPage) state.relationUsers.appendPage(data.list) { it.id } else data.list
                        done.copy(
                            relationUsers = list,
                            relationUsersPage = page,
                            relationUsersTotal = data.total,
                            hasMoreRelationUsers = data.list.isNotEmpty() && list.size < data.total,
                        )
                    },
                    onFailure = { error -> done.copy(relationUsersError = messageOf(error)) },
                )
            }
        }
    }

    /** The list with the items of [page] whose key it does not hold yet appended in order. */
    private fun <T, K> List<T>.appendPage(page: List<T>, key: (T) -> K): List<T> {
        val seen = mapTo(HashSet()) { key(it) }
        return this + page.filter { seen.add(key(it)) }
    }

    /** These ids with the tasks the server marks favorited added and the others removed. */
    private fun Set<Int>.withFavorites(tasks: List<com.solrelix.app.data.model.TaskSummary>): Set<Int> =
        this - tasks.filter { !it.isFavorited }.map { it.taskId }.toSet() + tasks.filter { it.isFavorited }.map { it.taskId }

    // endregion

    // region Publishing

    // Creating and paying for a task

    private var paymentCountdownJob: Job? = null
    private var paymentPollJob: Job? = null
    /** One payment status check at a time, so an earlier answer is never shown after a later one. */
    private val paymentCheckLock = Mutex()
    private var rechargePollJob: Job? = null

    /**
     * Applies [change] to the publish form and checks the whole form again; [field] (a FIELD_*
     * name) joins the touched fields, the ones whose errors the screen shows.
     */
    private fun changeCreateForm(field: String?, change: (CreateTaskForm) -> CreateTaskForm) {
        _state.update {
            val form = change(it.createTaskForm)
            it.copy(
                createTaskForm = form,
                createTaskErrors = createTaskErrors(form),
                createTaskTouched = if (field == null) it.createTaskTouched else it.createTaskTouched + field,
            )
        }
    }

    /** The form with step [index] changed; an index no longer there changes nothing. */
    private fun CreateTaskForm.withStep(index: Int, change: (TaskInstructionStepForm) -> TaskInstructionStepForm) =
        copy(instructionSteps = instructionSteps.mapIndexed { i, step -> if (i == index) change(step) else step })

    /**
     * Checks the whole publish form, each field with its own message: title and description
     * filled; at least one step, and text on every step that has screenshots; the unit price an
     * amount above 0 and the count a whole number above 0; both deadlines as "yyyy-MM-dd HH:mm",
     * the claim deadline still ahead and the end not before it; the submit requirement filled.
     */
    private fun createTaskErrors(form: CreateTaskForm): CreateTaskErrors {
        val unitPrice = form.unitPrice.trim().toDoubleOrNull()
        val totalCount = form.totalCount.trim().toIntOrNull()
        val claim = parseCreateDeadline(form.claimDeadlineAt)
        val end = parseCreateDeadline(form.deadlineAt)
        val textlessStep = form.instructionSteps.indexOfFirst { !it.isEmpty && it.description.isBlank() }
        return CreateTaskErrors(
            title = "请填写任务标题".takeIf { form.title.isBlank() },
            description = "请填写任务说明".takeIf { form.description.isBlank() },
            instructionSteps = when {
                form.instructionSteps.all { it.isEmpty } -> "请至少填写一个操作步骤"
                textlessStep >= 0 -> "请填写第 ${textlessStep + 1} 步的说明"
                else -> null
            },
            unitPrice = when {
                form.unitPrice.isBlank() -> "请填写单价"
                unitPrice == null || unitPrice <= 0 -> "单价需为大于 0 的金额"
                else -> null
            },
            totalCount = when {
                form.totalCount.isBlank() -> "请填写任务数量"
                totalCount == null || totalCount <= 0 -> "任务数量需为大于 0 的整数"
                else -> null
            },
            claimDeadlineAt = when {
                form.claimDeadlineAt.isBlank() -> "请填写领取截止时间"
                claim == null -> "请按 2025-01-31 18:00 的格式填写"
                !claim.isAfter(LocalDateTime.now()) -> "领取截止时间需晚于当前时间"
                else -> null
            },
            deadlineAt = when {
                form.deadlineAt.isBlank() -> "请填写任务截止时间"
                end == null -> "请按 2025-02-07 18:00 的格式填写"
                claim != null && end.isBefore(claim) -> "任务截止时间不能早于领取截止时间"
                else -> null
            },
            submitRequirement = "请填写提交要求".takeIf { form.submitRequirement.isBlank() },
        )
    }

    /** A deadline typed as "yyyy-MM-dd HH:mm" naming a real date and time, else null. */
    private fun parseCreateDeadline(value: String): LocalDateTime? = runCatching {
        LocalDateTime.parse(value.trim(), DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm").withResolverStyle(ResolverStyle.STRICT))
    }.getOrNull()

    /**
     * The form as the server takes it: trimmed texts, parsed numbers, empty steps left out; an
     * image already bound to a task is named by its URL, a fresh upload by its id.
     */
    private fun CreateTaskForm.toCreateRequest(): CreateTaskRequest {
        fun refs(images: List<UploadedTaskImage>) =
            images.map { if (it.status == "bound") TaskImageRef(imageUrl = it.url) else TaskImageRef(imageId = it.id) }
        return CreateTaskRequest(
            title = title.trim(),
            description = description.trim(),
            instructionSteps = instructionSteps.filterNot { it.isEmpty }.map { TaskInstructionStepRequest(it.description.trim(), refs(it.images)) },
            descriptionImages = refs(descriptionImages),
            requirementImages = refs(requirementImages),
            unitPrice = unitPrice.trim().toDoubleOrNull() ?: 0.0,
            totalCount = totalCount.trim().toIntOrNull() ?: 0,
            claimDeadlineAt = claimDeadlineAt.trim(),
            deadlineAt = deadlineAt.trim(),
            submitRequirement = submitRequirement.trim(),
        )
    }

    /** Uploads description or requirement images, up to [maxImagesFor] of the target in all. */
    private fun addCreateImages(target: ImageTarget, uris: List<String>) {
        val room = maxImagesFor(target) - _state.value.createTaskForm.imagesFor(target).size
        uploadCreateImages(uris, room, maxImagesFor(target)) { form, image -> form.withImagesFor(target, form.imagesFor(target) + image) }
    }

    /** Uploads screenshots of step [index], up to [MAX_TASK_STEP_IMAGES] a step. */
    private fun addCreateStepImages(index: Int, uris: List<String>) {
        val step = _state.value.createTaskForm.instructionSteps.getOrNull(index) ?: return
        uploadCreateImages(uris, MAX_TASK_STEP_IMAGES - step.images.size, MAX_TASK_STEP_IMAGES) { form, image ->
            form.withStep(index) { it.copy(images = it.images + image) }
        }
    }

    /**
     * Uploads picked images one after another (the repository scales and compresses each) and adds
     * each to the form through [add] once stored. Only [room] more fit ([limit] in all): extra
     * picks are left out with a notice. A failed upload stops the rest and shows its message.
     */
    private fun uploadCreateImages(uris: List<String>, room: Int, limit: Int, add: (CreateTaskForm, UploadedTaskImage) -> CreateTaskForm) {
        if (uris.isEmpty() || _state.value.isUploadingTaskImage) return
        if (uris.size > room) _state.update { it.copy(notice = Notice("最多上传 $limit 张图片")) }
        val picked = uris.take(room.coerceAtLeast(0))
        if (picked.isEmpty()) return
        _state.update { it.copy(isUploadingTaskImage = true) }
        viewModelScope.launch {
            for (uri in picked) {
                val image = uploadPicked(uri).onFailure(::showFailure).getOrNull() ?: break
                changeCreateForm(null) { add(it, image.toTaskImage()) }
            }
            _state.update { it.copy(isUploadingTaskImage = false) }
        }
    }

    /**
     * Checks the whole form, every field now counting as touched. With an error the screen
     * scrolls to the first one and nothing is sent; otherwise the server's quote is fetched (and
     * the wallet, for the balance beside it) and the preview opens.
     */
    private fun submitCreateTask() {
        val current = _state.value
        if (current.isLoadingCreateQuote || current.isUploadingTaskImage) return
        val errors = createTaskErrors(current.createTaskForm)
        _state.update {
            it.copy(createTaskTouched = ALL_CREATE_TASK_FIELDS, createTaskErrors = errors, createTaskScrollToField = errors.firstErrorField)
        }
        if (errors.hasAny) return
        val request = current.createTaskForm.toCreateRequest()
        _state.update { it.copy(isLoadingCreateQuote = true) }
        refreshWallet()
        viewModelScope.launch {
            val quote = runAuthorized { auth -> quoteTask(auth, request) }
            _state.update {
                it.copy(
                    isLoadingCreateQuote = false,
                    createTaskQuote = quote.getOrNull() ?: it.createTaskQuote,
                    createTaskStep = if (quote.isSuccess) CreateTaskStep.Preview else it.createTaskStep,
                )
            }
            quote.onFailure(::showFailure)
        }
    }

    /**
     * Creates the task from the form; its order starts unpaid and the success step shows it, the
     * form kept as the snapshot "reuse" starts from. With [paymentMethod] the order is then paid
     * as PayPublisherTask pays; without it the order waits while its countdown runs.
     */
    private fun createPublisherTask(paymentMethod: String?) {
        val current = _state.value
        if (current.isCreatingTask) return
        val form = current.createTaskForm
        val request = form.toCreateRequest()
        _state.update { it.copy(isCreatingTask = true) }
        viewModelScope.launch {
            runAuthorized { auth -> createTask(auth, request) }
                .onSuccess { data ->
                    _state.update {
                        it.copy(createdTaskFeedback = data.toFeedback(snapshot = form.markImagesBound()), createTaskStep = CreateTaskStep.Success)
                    }
                    if (data.orderStatus == PENDING_PAYMENT_ORDER_STATUS) startPaymentCountdown(data.taskId, data.paymentRemainingSeconds)
                    refreshAfterPublishedChange(data.taskId)
                    if (paymentMethod != null) payForTask(data.taskId, paymentMethod)
                }
                .onFailure(::showFailure)
            _state.update { it.copy(isCreatingTask = false) }
        }
    }

    /** Opens the publish form again, empty or prefilled with [form], with no errors, quote or result. */
    private fun restartCreateTask(form: CreateTaskForm) {
        _state.update {
            it.copy(
                createTaskForm = form,
                createTaskErrors = CreateTaskErrors(),
                createTaskTouched = emptySet(),
                createTaskScrollToField = null,
                createTaskQuote = null,
                createdTaskFeedback = null,
                createTaskStep = CreateTaskStep.Editing,
            )
        }
    }

    /**
     * Pays [taskId]'s unpaid order. "wallet_balance" pays from the balance at once (the wallet
     * then reloads); "zpay_alipay" asks for a checkout page, which the app shell opens in the
     * browser (ExternalCheckoutOpened follows), and the task becomes the external payment to check.
     */
    private fun payForTask(taskId: Int, paymentMethod: String) {
        if (_state.value.isPayingPublisherTask) return
        val external = paymentMethod == "zpay_alipay"
        _state.update { it.copy(isPayingPublisherTask = true) }
        viewModelScope.launch {
            runAuthorized { auth -> if (external) createZpayCheckout(auth, taskId) else payPublisherTask(auth, taskId) }
                .onSuccess { data ->
                    applyTaskPayment(data)
                    if (!external) refreshWallet()
                    else if (data.checkoutUrl != null) _state.update { it.copy(externalCheckoutUrl = data.checkoutUrl, externalPaymentTaskId = taskId) }
                }
                .onFailure(::showFailure)
            _state.update { it.copy(isPayingPublisherTask = false) }
        }
    }

    /**
     * Shows the order state [data] reports; the success step follows it. While the order is unpaid
     * its countdown restarts from the server's remaining time. Once paid or closed, the countdown
     * and the external-payment check end, a notice says which, and the task's other views catch up.
     */
    private fun applyTaskPayment(data: CreateTaskData) {
        val unpaid = data.orderStatus == PENDING_PAYMENT_ORDER_STATUS
        _state.update {
            it.copy(
                createdTaskFeedback = it.createdTaskFeedback?.let { f -> if (f.taskId == data.taskId) data.toFeedback(f.snapshot) else f },
                paymentCountdown = it.paymentCountdown?.takeUnless { c -> !unpaid && c.taskId == data.taskId },
                externalPaymentTaskId = it.externalPaymentTaskId?.takeUnless { id -> !unpaid && id == data.taskId },
                notice = when {
                    unpaid -> it.notice
                    data.paidAt != null -> Notice("支付成功，任务已发布")
                    else -> Notice("订单已关闭，任务未发布")
                },
            )
        }
        if (unpaid) startPaymentCountdown(data.taskId, data.paymentRemainingSeconds) else refreshAfterPublishedChange(data.taskId)
    }

    /**
     * Counts [taskId]'s payment time down in paymentCountdown once a second from [seconds]
     * (nothing happens without them); at zero the order's status is fetched, since the server
     * closes the order then. One order is counted at a time: a new start replaces the last.
     */
    private fun startPaymentCountdown(taskId: Int, seconds: Long?) {
        if (seconds == null) return
        paymentCountdownJob?.cancel()
        _state.update { it.copy(paymentCountdown = PaymentCountdown(taskId, seconds)) }
        if (seconds <= 0) return
        paymentCountdownJob = viewModelScope.launch {
            var left = seconds
            while (left > 0) {
                delay(1_000)
                if (_state.value.paymentCountdown?.taskId != taskId) return@launch
                left -= 1
                _state.update { it.copy(paymentCountdown = PaymentCountdown(taskId, left)) }
            }
            checkTaskPayment(taskId)
        }
    }

    /**
     * Cancels [taskId]'s unpaid order (the screens ask first): its countdown and external-payment
     * check end, the success step shows the order closed and the task's other views catch up. A
     * refusal shows the server's message.
     */
    private fun cancelPendingPayment(taskId: Int) {
        if (_state.value.cancellingPendingPaymentTaskId != null) return
        _state.update { it.copy(cancellingPendingPaymentTaskId = taskId) }
        viewModelScope.launch {
            runAuthorized { auth -> cancelPendingPaymentTask(auth, taskId) }
                .onSuccess { status ->
                    _state.update {
                        it.copy(
                            createdTaskFeedback = it.createdTaskFeedback?.let { f ->
                                if (f.taskId == taskId) f.copy(orderStatus = status.orderStatus ?: "cancelled", paymentRemainingSeconds = null) else f
                            },
                            paymentCountdown = it.paymentCountdown?.takeUnless { c -> c.taskId == taskId },
                            externalPaymentTaskId = it.externalPaymentTaskId?.takeUnless { id -> id == taskId },
                            notice = Notice("已取消支付，任务不会发布"),
                        )
                    }
                    refreshAfterPublishedChange(taskId)
                }
                .onFailure(::showFailure)
            _state.update { it.copy(cancellingPendingPaymentTaskId = null) }
        }
    }

    /**
     * The browser was asked to open a checkout page (a task payment's or a wallet recharge's). Its
     * URL is dropped either way, so the same page can open again. Opened, the awaited task payment
     * and recharge are polled; not opened, they are no longer awaited.
     */
    private fun onExternalCheckoutOpened(opened: Boolean) {
        val current = _state.value
        _state.update {
            it.copy(
                externalCheckoutUrl = null,
                isSubmittingRecharge = false,
                externalPaymentTaskId = it.externalPaymentTaskId?.takeIf { opened },
                externalRechargeOrderId = it.externalRechargeOrderId?.takeIf { opened },
            )
        }
        if (!opened) return
        current.externalPaymentTaskId?.let { taskId ->
            paymentPollJob?.cancel()
            paymentPollJob = pollExternalPayment { _state.value.externalPaymentTaskId != taskId || checkTaskPayment(taskId) }
        }
        current.externalRechargeOrderId?.let { orderId ->
            rechargePollJob?.cancel()
            rechargePollJob = pollExternalPayment { _state.value.externalRechargeOrderId != orderId || checkRecharge(orderId) }
        }
    }

    /**
     * Checks an external payment: [EXTERNAL_PAYMENT_POLL_ATTEMPTS] times
     * [EXTERNAL_PAYMENT_POLL_INTERVAL_MILLIS] apart, then [EXTERNAL_PAYMENT_SLOW_POLL_ATTEMPTS]
     * times [EXTERNAL_PAYMENT_SLOW_POLL_INTERVAL_MILLIS] apart, until [check] answers true.
     */
    private fun pollExternalPayment(check: suspend () -> Boolean): Job = viewModelScope.launch {
        val waits = List(EXTERNAL_PAYMENT_POLL_ATTEMPTS) { EXTERNAL_PAYMENT_POLL_INTERVAL_MILLIS } +
            List(EXTERNAL_PAYMENT_SLOW_POLL_ATTEMPTS) { EXTERNAL_PAYMENT_SLOW_POLL_INTERVAL_MILLIS }
        for (wait in waits) {
            delay(wait)
            if (check()) return@launch
        }
    }

    /** Fetches [taskId]'s payment status once and shows it; true once the order is no longer unpaid. */
    private suspend fun checkTaskPayment(taskId: Int): Boolean = paymentCheckLock.withLock {
        val data = runAuthorized { auth -> fetchZpayPaymentStatus(auth, taskId) }.getOrNull() ?: return@withLock false
        applyTaskPayment(data)
        data.orderStatus != PENDING_PAYMENT_ORDER_STATUS
    }

    /**
     * Fetches [orderId]'s recharge status once; true once it is no longer unpaid. Paid, the wallet
     * reloads and a notice says so; failed or closed, a notice says the recharge did not go through.
     */
    private suspend fun checkRecharge(orderId: Int): Boolean {
        val order = runAuthorized { auth -> fetchRechargeStatus(auth, orderId) }.getOrNull() ?: return false
        if (order.status == PENDING_PAYMENT_ORDER_STATUS) return false
        val paid = order.status == "paid"
        _state.update {
            it.copy(
                externalRechargeOrderId = it.externalRechargeOrderId?.takeUnless { id -> id == orderId },
                notice = Notice(if (paid) "充值成功，¥${order.amount.money()} 已到账" else "充值未完成，订单已关闭"),
            )
        }
        if (paid) refreshWallet()
        return true
    }

    // Managing published tasks

    private var publishedTasksJob: Job? = null
    private var publishedSearchJob: Job? = null
    private var publishedDetailId: Int? = null
    /** The published-task search covers the tasks of every tab. */
    private val publishedSearchTab = "all"
    /** The current route template, as ScreenChanged reports it. */
    private var currentRoute: String? = null
    private var lastQuietPublishedRefreshAt = -QUIET_REFRESH_SETTLE_MILLIS
    /** Sub-task id → the elapsedRealtime at which its review window ends. */
    private val reviewDeadlines = mutableMapOf<Int, Long>()
    private var reviewCountdownJob: Job? = null
    private var lastReviewExpirySyncAt = -REVIEW_EXPIRY_SYNC_MIN_INTERVAL_MILLIS

    /** Selects a tab of 已发布; a tab that has never loaded loads its first page. */
    private fun selectPublishedTab(tab: String) {
        _state.update { it.copy(publishedTaskTab = tab) }
        if (!_state.value.publishedTaskBucket(tab).hasLoaded) refreshPublishedTasks()
    }

    /**
     * Reloads page 1 of the current tab with the spinner, together with the tab counts (badges and
     * the tab's signature). A failure keeps the rows shown and files the message under the tab.
     */
    private fun refreshPublishedTasks() {
        val tab = _state.value.publishedTaskTab
        publishedTasksJob?.cancel()
        _state.update { it.copy(isLoadingPublishedTasks = true, isLoadingMorePublishedTasks = false) }
        publishedTasksJob = viewModelScope.launch {
            val signature = fetchPublishedSignatures()?.get(tab)
            val result = fetchPublishedPage(tab, 1)
            val error = result.exceptionOrNull()?.let(::messageOf)
            _state.update { state ->
                val next = result.getOrNull()
                if (next != null) {
                    state.withPublishedBucket(tab, next.copy(signature = signature)).copy(isLoadingPublishedTasks = false)
                } else {
                    state.copy(isLoadingPublishedTasks = false, publishedTaskErrors = state.publishedTaskErrors + (tab to error.orEmpty()))
                }
            }
        }
    }

    /** Appends the next page of the current tab while it has more and nothing else loads. */
    private fun loadMorePublishedTasks() {
        val current = _state.value
        val tab = current.publishedTaskTab
        val bucket = current.publishedTaskBucket(tab)
        if (!bucket.hasMore || current.isLoadingPublishedTasks || current.isLoadingMorePublishedTasks) return
        _state.update { it.copy(isLoadingMorePublishedTasks = true) }
        publishedTasksJob = viewModelScope.launch {
            fetchPublishedPage(tab, bucket.page + 1)
                .onSuccess { next ->
                    _state.update { it.withPublishedBucket(tab, it.publishedTaskBucket(tab).appended(next)) }
                }
                .onFailure(::showFailure)
            _state.update { it.copy(isLoadingMorePublishedTasks = false) }
        }
    }

    /**
     * One page of a tab: the pending-review tab holds the submissions waiting for review (their
     * review countdowns start), every other tab the publisher's tasks in it.
     */
    private suspend fun fetchPublishedPage(tab: String, page: Int): Result<PublishedTaskBucket> {
        val before = (page - 1) * PUBLISHED_TASK_PAGE_SIZE
        return if (tab == PENDING_REVIEW_SUB_TASK_STATUS) {
            runAuthorized { auth -> fetchPendingReviews(auth, page, PUBLISHED_TASK_PAGE_SIZE) }.map { data ->
                seedReviewCountdowns(data.list.map { it.subTaskId to it.reviewRemainingSeconds })
                PublishedTaskBucket(pendingReviewSubTasks = data.list, page = page, total = data.total, hasMore = before + data.list.size < data.total, hasLoaded = true)
            }
        } else {
            runAuthorized { auth -> fetchPublisherTasks(auth, tab, null, page, PUBLISHED_TASK_PAGE_SIZE) }.map { data ->
                PublishedTaskBucket(tasks = data.list, page = page, total = data.total, hasMore = before + data.list.size < data.total, hasLoaded = true)
            }
        }
    }

    /** This bucket with the rows of the following page [next] appended (rows already held skipped). */
    private fun PublishedTaskBucket.appended(next: PublishedTaskBucket): PublishedTaskBucket {
        val mergedTasks = tasks.appendPage(next.tasks) { it.taskId }
        val mergedReviews = pendingReviewSubTasks.appendPage(next.pendingReviewSubTasks) { it.subTaskId }
        return next.copy(tasks = mergedTasks, pendingReviewSubTasks = mergedReviews, signature = signature)
    }

    private fun MainUiState.withPublishedBucket(tab: String, bucket: PublishedTaskBucket): MainUiState =
        copy(publishedTaskBuckets = publishedTaskBuckets + (tab to bucket), publishedTaskErrors = publishedTaskErrors - tab)

    /**
     * Fetches the tab counts: sets the badge of each of [publishedTaskBadgeStatuses] and returns every
     * published tab's signature (count and last change), or null when the call fails.
     */
    private suspend fun fetchPublishedSignatures(): Map<String, TabSignature>? {
        val counts = runAuthorized { auth -> fetchTabCounts(auth) }.getOrNull()?.published ?: return null
        _state.update { state ->
            state.copy(publishedTaskBadgeCounts = publishedTaskBadgeStatuses.associateWith { counts[it]?.count ?: 0 })
        }
        return counts.mapValues { TabSignature(it.value.count, it.value.updatedAt) }
    }

    /**
     * Without spinners: refreshes the badges, then re-reads pages 1 to min(page,
     * [QUIET_REFRESH_MAX_PAGES]) of every loaded tab whose signature changed on the server (or that
     * the counts do not cover), or with [all] of every loaded tab. A tab whose re-read fails keeps
     * its rows.
     */
    private suspend fun quietRefreshPublished(all: Boolean = false) {
        lastQuietPublishedRefreshAt = SystemClock.elapsedRealtime()
        val signatures = fetchPublishedSignatures() ?: return
        for ((tab, bucket) in _state.value.publishedTaskBuckets) {
            val unchanged = signatures[tab] != null && bucket.signature == signatures[tab]
            if (!bucket.hasLoaded || (!all && unchanged)) continue
            var merged: PublishedTaskBucket? = null
            for (page in 1..minOf(bucket.page, QUIET_REFRESH_MAX_PAGES)) {
                val next = fetchPublishedPage(tab, page).getOrNull()
                if (next == null) {
                    merged = null
                    break
                }
                merged = merged?.appended(next) ?: next
                if (!next.hasMore) break
            }
            merged?.let { fresh -> _state.update { it.withPublishedBucket(tab, fresh.copy(signature = signatures[tab])) } }
        }
    }

    /**
     * Keeps the route for the review-expiry sync; entering 已发布 quietly refreshes it, unless a quiet
     * refresh ran less than [QUIET_REFRESH_SETTLE_MILLIS] ago (e.g. right after an action).
     */
    private fun onPublishedScreen(route: String?) {
        currentRoute = route
        val settled = SystemClock.elapsedRealtime() - lastQuietPublishedRefreshAt >= QUIET_REFRESH_SETTLE_MILLIS
        if (route == MainTab.Published.route && _state.value.session != null && settled) {
            viewModelScope.launch { quietRefreshPublished() }
        }
    }

    /**
     * After the publisher changed [taskId] (paid, cancelled, closed, refunded, deleted, edited or
     * reviewed): its detail reloads when shown, then the loaded tabs (a change within the second of
     * the last read leaves the signature alone) and a shown search quietly catch up.
     */
    private fun refreshAfterPublishedChange(taskId: Int) {
        if (_state.value.selectedPublishedTask?.taskId == taskId) loadPublishedTaskDetail(taskId)
        viewModelScope.launch {
            quietRefreshPublished(all = true)
            refreshPublishedSearch()
        }
    }

    /**
     * Loads the publisher's detail of a task; another task's detail is cleared first. An unpaid
     * order's payment countdown starts from the server's remaining time.
     */
    private fun loadPublishedTaskDetail(taskId: Int) {
        publishedDetailId = taskId
        _state.update {
            it.copy(isLoadingPublishedTaskDetail = true, selectedPublishedTask = it.selectedPublishedTask?.takeIf { task -> task.taskId == taskId })
        }
        viewModelScope.launch {
            val result = runAuthorized { auth -> fetchPublisherTaskDetail(auth, taskId) }
            if (publishedDetailId != taskId) return@launch
            _state.update { it.copy(isLoadingPublishedTaskDetail = false, selectedPublishedTask = result.getOrNull() ?: it.selectedPublishedTask) }
            result.onFailure(::showFailure).getOrNull()?.takeIf { it.orderStatus == PENDING_PAYMENT_ORDER_STATUS && !it.isCancelled }
                ?.let { startPaymentCountdown(it.taskId, it.paymentRemainingSeconds) }
        }
    }

    /**
     * Runs one of the publisher's task actions; on success shows [done]'s text for the reply and
     * brings the task's views up to date, otherwise shows the server's refusal.
     */
    private fun runPublishedTaskAction(
        taskId: Int,
        call: suspend com.solrelix.app.data.network.BountyApi.(String) -> com.solrelix.app.data.model.ApiResponse<StatusData>,
        done: (StatusData) -> String,
    ) {
        viewModelScope.launch {
            runAuthorized(call)
                .onSuccess { data ->
                    _state.update { it.copy(notice = Notice(done(data))) }
                    refreshAfterPublishedChange(taskId)
                }
                .onFailure(::showFailure)
        }
    }

    /** Closes the task: claiming stops and it ends (the UI asks for no reason, a fixed one is sent). */
    private fun closePublisherTask(taskId: Int) = runPublishedTaskAction(
        taskId,
        { auth -> closePublisherTask(auth, taskId, CloseTaskRequest("发布者主动结束任务")) },
    ) { "任务已结束，不再接受新的领取" }

    /** Refunds the task's unclaimed remainder; the notice tells the amount and where it went. */
    private fun refundPublisherTask(taskId: Int) = runPublishedTaskAction(
        taskId,
        { auth -> refundPublisherTask(auth, taskId, RefundRequest(refundType = "remaining", refundReason = "退还未领取名额")) },
    ) { data ->
        val amount = data.refundAmount?.let { "¥${it.money()}" }.orEmpty()
        if (data.refundMethod == "wallet_balance") "已退款 $amount，已退回钱包余额" else "已退款 $amount"
    }

    /**
     * Deletes the task (marked as deleting meanwhile); it leaves every tab, the search results and
     * the kept detail at once.
     */
    private fun deletePublishedTask(taskId: Int) {
        if (taskId in _state.value.deletingPublishedTaskIds) return
        _state.update { it.copy(deletingPublishedTaskIds = it.deletingPublishedTaskIds + taskId) }
        viewModelScope.launch {
            runAuthorized { auth -> deletePublisherTask(auth, taskId) }
                .onSuccess {
                    _state.update { state ->
                        state.copy(
                            publishedTaskBuckets = state.publishedTaskBuckets.mapValues { (_, bucket) ->
                                val left = bucket.tasks.filter { it.taskId != taskId }
                                bucket.copy(tasks = left, total = bucket.total - (bucket.tasks.size - left.size))
                            },
                            publishedTaskSearch = state.publishedTaskSearch.let { search ->
                                val left = search.results.filter { it.taskId != taskId }
                                search.copy(results = left, total = search.total - (search.results.size - left.size))
                            },
                            selectedPublishedTask = state.selectedPublishedTask?.takeIf { it.taskId != taskId },
                            notice = Notice("任务已删除"),
                        )
                    }
                    refreshAfterPublishedChange(taskId)
                }
                .onFailure(::showFailure)
            _state.update { it.copy(deletingPublishedTaskIds = it.deletingPublishedTaskIds - taskId) }
        }
    }

    /** Searches the publisher's tasks of every tab for the typed keyword; a blank one clears the results. */
    private fun submitPublishedSearch() {
        val keyword = _state.value.publishedTaskSearch.input.trim()
        publishedSearchJob?.cancel()
        if (keyword.isEmpty()) {
            _state.update { it.copy(publishedTaskSearch = ListSearchState(input = it.publishedTaskSearch.input)) }
            return
        }
        _state.update { it.copy(publishedTaskSearch = it.publishedTaskSearch.copy(keyword = keyword).searching()) }
        publishedSearchJob = viewModelScope.launch {
            val result = runAuthorized { auth -> fetchPublisherTasks(auth, publishedSearchTab, keyword, 1, PUBLISHED_TASK_PAGE_SIZE) }
            val error = result.exceptionOrNull()?.let(::messageOf)
            _state.update { state ->
                val data = result.getOrNull()
                state.copy(
                    publishedTaskSearch = if (data != null) {
                        state.publishedTaskSearch.loaded(keyword, data.list, data.total)
                    } else {
                        state.publishedTaskSearch.failed(keyword, error.orEmpty())
                    },
                )
            }
        }
    }

    /** Appends the next page of the search results while there are more. */
    private fun loadMorePublishedSearch() {
        val search = _state.value.publishedTaskSearch
        if (!search.hasMore || search.isLoading || search.isLoadingMore) return
        _state.update { it.copy(publishedTaskSearch = it.publishedTaskSearch.copy(isLoadingMore = true)) }
        publishedSearchJob = viewModelScope.launch {
            val page = search.page + 1
            val result = runAuthorized { auth ->
                fetchPublisherTasks(auth, publishedSearchTab, search.keyword, page, PUBLISHED_TASK_PAGE_SIZE)
            }
            _state.update { state ->
                val current = state.publishedTaskSearch
                val data = result.getOrNull()
                state.copy(
                    publishedTaskSearch = if (data != null) {
                        current.appended(current.results.appendPage(data.list) { it.taskId }, data.total, page, PUBLISHED_TASK_PAGE_SIZE)
                    } else {
                        current.copy(isLoadingMore = false)
                    },
                )
            }
            result.onFailure(::showFailure)
        }
    }

    /** Re-reads the shown search results (up to [QUIET_REFRESH_MAX_PAGES] pages) without a spinner. */
    private suspend fun refreshPublishedSearch() {
        val search = _state.value.publishedTaskSearch
        if (search.keyword.isEmpty() || search.isLoading) return
        var results = emptyList<com.solrelix.app.data.model.PublisherTaskSummary>()
        var total = 0
        val pages = minOf(search.page, QUIET_REFRESH_MAX_PAGES)
        for (page in 1..pages) {
            val data = runAuthorized { auth ->
                fetchPublisherTasks(auth, publishedSearchTab, search.keyword, page, PUBLISHED_TASK_PAGE_SIZE)
            }.getOrNull() ?: return
            results = results.appendPage(data.list) { it.taskId }
            total = data.total
        }
        _state.update { state ->
            if (state.publishedTaskSearch.keyword != search.keyword) return@update state
            state.copy(publishedTaskSearch = state.publishedTaskSearch.appended(results, total, pages, PUBLISHED_TASK_PAGE_SIZE))
        }
    }

    /**
     * Opens the edit form on a task. A form already holding it is kept (the route asks twice, and
     * unsaved edits survive leaving the screen); otherwise it is filled from the shown detail or a
     * fetched one. editPublishedTaskId is set once the form holds the task.
     */
    private fun startEditPublishedTask(taskId: Int) {
        if (_state.value.editPublishedTaskId == taskId) return
        val shown = _state.value.selectedPublishedTask?.takeIf { it.taskId == taskId }
        if (shown != null) {
            _state.update { it.withEditForm(shown) }
            return
        }
        viewModelScope.launch {
            runAuthorized { auth -> fetchPublisherTaskDetail(auth, taskId) }
                .onSuccess { detail -> _state.update { it.copy(selectedPublishedTask = detail).withEditForm(detail) } }
                .onFailure(::showFailure)
        }
    }

    /**
     * The edit form filled from [task]: its images become "bound" entries known by URL, deadlines
     * are cut to minutes, and price and count are shown as text (they cannot change).
     */
    private fun MainUiState.withEditForm(task: PublisherTaskDetail): MainUiState {
        fun bound(url: String) = UploadedTaskImage(id = 0, url = url, status = "bound")
        val form = CreateTaskForm(
            title = task.title,
            description = task.description,
            instructionSteps = task.instructionSteps
                .map { step -> TaskInstructionStepForm(step.description, step.imageUrls.map(::bound)) }
                .ifEmpty { listOf(TaskInstructionStepForm()) },
            unitPrice = task.unitPrice.money(),
            totalCount = task.totalCount.toString(),
            claimDeadlineAt = task.claimDeadlineAt.orEmpty().take(16),
            deadlineAt = task.deadlineAt.orEmpty().take(16),
            submitRequirement = task.submitRequirement,
            descriptionImages = task.descriptionImageUrls.ifEmpty { listOfNotNull(task.descriptionImageUrl) }.map(::bound),
            requirementImages = task.requirementImageUrls.ifEmpty { listOfNotNull(task.requirementImageUrl) }.map(::bound),
        )
        return copy(editPublishedTaskId = task.taskId, editPublishedTaskForm = form, editPublishedTaskErrors = CreateTaskErrors())
    }

    /** Applies [change] to the edit form and clears the error of the field it touches. */
    private fun editPublishedForm(clear: (CreateTaskErrors) -> CreateTaskErrors, change: (CreateTaskForm) -> CreateTaskForm) {
        _state.update { it.copy(editPublishedTaskForm = change(it.editPublishedTaskForm), editPublishedTaskErrors = clear(it.editPublishedTaskErrors)) }
    }

    /** Changes step [index] of the edit form (an index no longer there is ignored). */
    private fun editPublishedStep(index: Int, change: (TaskInstructionStepForm) -> TaskInstructionStepForm) =
        editPublishedForm({ it.copy(instructionSteps = null) }) { form ->
            if (index !in form.instructionSteps.indices) form
            else form.copy(instructionSteps = form.instructionSteps.mapIndexed { i, step -> if (i == index) change(step) else step })
        }

    /**
     * Uploads picked images (as many as still fit under [room]) one after another and hands each
     * uploaded image to [add]; the first failure stops the rest and shows its message.
     */
    private fun uploadEditImages(uris: List<String>, room: (CreateTaskForm) -> Int, add: (CreateTaskForm, UploadedTaskImage) -> CreateTaskForm) {
        val picked = uris.take(room(_state.value.editPublishedTaskForm).coerceAtLeast(0))
        if (picked.isEmpty() || _state.value.isUploadingTaskImage) return
        _state.update { it.copy(isUploadingTaskImage = true) }
        viewModelScope.launch {
            for (uri in picked) {
                val image = uploadPicked(uri).onFailure(::showFailure).getOrNull()?.toTaskImage() ?: break
                _state.update { it.copy(editPublishedTaskForm = add(it.editPublishedTaskForm, image)) }
            }
            _state.update { it.copy(isUploadingTaskImage = false) }
        }
    }

    /**
     * Saves the edit form (title, texts, deadlines, steps and images; not price or count). On
     * success the detail shows the saved task and the edit ends (editPublishedTaskId is cleared, so
     * the screen goes back); a refusal keeps the form.
     */
    private fun submitEditPublishedTask() {
        val current = _state.value
        val taskId = current.editPublishedTaskId ?: return
        if (current.isUpdatingPublishedTask || current.isUploadingTaskImage) return
        val form = current.editPublishedTaskForm
        // The publish form's checks; price and count hold the task's own values.
        val errors = createTaskErrors(form)
        if (errors.hasAny) {
            _state.update { it.copy(editPublishedTaskErrors = errors, notice = Notice("请检查标红的内容")) }
            return
        }
        val request = with(form.toCreateRequest()) {
            UpdateTaskRequest(title, description, instructionSteps, descriptionImages, requirementImages, claimDeadlineAt, deadlineAt, submitRequirement)
        }
        _state.update { it.copy(isUpdatingPublishedTask = true, editPublishedTaskErrors = CreateTaskErrors()) }
        viewModelScope.launch {
            runAuthorized { auth -> updatePublisherTask(auth, taskId, request) }
                .onSuccess { detail ->
                    _state.update {
                        it.copy(selectedPublishedTask = detail, editPublishedTaskId = null, notice = Notice("任务已保存"))
                    }
                    refreshAfterPublishedChange(taskId)
                }
                .onFailure(::showFailure)
            _state.update { it.copy(isUpdatingPublishedTask = false) }
        }
    }

    /**
     * Loads the sub-task records of a task for one status ("all" for every status); the review
     * countdowns of those under review start. An answer for records no longer shown is dropped.
     */
    private fun loadPublisherSubTaskRecords(taskId: Int, status: String) {
        _state.update { state ->
            val same = state.publisherSubTaskRecordsTaskId == taskId && state.publisherSubTaskRecordsStatus == status
            state.copy(
                publisherSubTaskRecordsTaskId = taskId,
                publisherSubTaskRecordsStatus = status,
                publisherSubTaskRecords = if (same) state.publisherSubTaskRecords else emptyList(),
                isLoadingPublisherSubTaskRecords = true,
            )
        }
        viewModelScope.launch {
            val result = runAuthorized { auth -> fetchPublisherSubTaskRecords(auth, taskId, status.takeUnless { it == "all" }) }
            val current = _state.value
            if (current.publisherSubTaskRecordsTaskId != taskId || current.publisherSubTaskRecordsStatus != status) return@launch
            result.onSuccess { data ->
                seedReviewCountdowns(data.list.filter { it.subTaskStatus == PENDING_REVIEW_SUB_TASK_STATUS }.map { it.subTaskId to it.reviewRemainingSeconds })
            }.onFailure(::showFailure)
            _state.update {
                it.copy(isLoadingPublisherSubTaskRecords = false, publisherSubTaskRecords = result.getOrNull()?.list ?: it.publisherSubTaskRecords)
            }
        }
    }

    /**
     * Approves a submission (the claimer is paid) or rejects it with the typed remark, which a
     * rejection needs. The row leaves the pending-review list; the records, detail and tabs catch up.
     */
    private fun reviewSubTask(subTaskId: Int, approve: Boolean) {
        val current = _state.value
        if (subTaskId in current.reviewingSubTaskIds) return
        val remark = current.reviewRemarks[subTaskId].orEmpty().trim()
        if (!approve && remark.isEmpty()) {
            _state.update { it.copy(notice = Notice("驳回时请填写审核备注")) }
            return
        }
        _state.update { it.copy(reviewingSubTaskIds = it.reviewingSubTaskIds + subTaskId) }
        viewModelScope.launch {
            runAuthorized { auth -> if (approve) approveSubTask(auth, subTaskId) else rejectSubTask(auth, subTaskId, ReviewRejectRequest(remark)) }
                .onSuccess { data ->
                    reviewDeadlines.remove(subTaskId)
                    _state.update { state ->
                        val bucket = state.publishedTaskBucket(PENDING_REVIEW_SUB_TASK_STATUS)
                        val left = bucket.pendingReviewSubTasks.filter { it.subTaskId != subTaskId }
                        state.copy(
                            publishedTaskBuckets = state.publishedTaskBuckets +
                                (PENDING_REVIEW_SUB_TASK_STATUS to bucket.copy(pendingReviewSubTasks = left, total = bucket.total - (bucket.pendingReviewSubTasks.size - left.size))),
                            reviewRemarks = state.reviewRemarks - subTaskId,
                            reviewCountdowns = state.reviewCountdowns - subTaskId,
                            notice = Notice(if (approve) "已通过，奖励已结算给接单方" else "已驳回，等待接单方确认或申诉"),
                        )
                    }
                    val taskId = data.taskId
                    if (taskId != null) {
                        if (_state.value.publisherSubTaskRecordsTaskId == taskId) {
                            loadPublisherSubTaskRecords(taskId, _state.value.publisherSubTaskRecordsStatus)
                        }
                        refreshAfterPublishedChange(taskId)
                    }
                }
                .onFailure(::showFailure)
            _state.update { it.copy(reviewingSubTaskIds = it.reviewingSubTaskIds - subTaskId) }
        }
    }

    /**
     * Starts (or re-anchors) the review countdowns of these sub-tasks and keeps them ticking: every
     * second under [REVIEW_COUNTDOWN_FINE_THRESHOLD_SECONDS] left, else about once a minute. One
     * reaching 0 syncs the lists with the server (which settles an expired review).
     */
    private fun seedReviewCountdowns(rows: List<Pair<Int, Long?>>) {
        val now = SystemClock.elapsedRealtime()
        rows.forEach { (id, seconds) -> if (seconds != null) reviewDeadlines[id] = now + seconds * 1000 }
        if (reviewDeadlines.isEmpty() || reviewCountdownJob?.isActive == true) return
        reviewCountdownJob = viewModelScope.launch {
            while (reviewDeadlines.isNotEmpty()) {
                val at = SystemClock.elapsedRealtime()
                val seconds = reviewDeadlines.mapValues { (_, end) -> ((end - at + 999) / 1000).coerceAtLeast(0) }
                _state.update { it.copy(reviewCountdowns = it.reviewCountdowns + seconds) }
                val expired = seconds.filterValues { it == 0L }.keys
                if (expired.isNotEmpty() && syncExpiredReviews()) reviewDeadlines.keys.removeAll(expired)
                val next = seconds.values.filter { it > 0 }.minOrNull() ?: 1L
                delay(if (next <= REVIEW_COUNTDOWN_FINE_THRESHOLD_SECONDS) 1000L else minOf(60_000L, (next - REVIEW_COUNTDOWN_FINE_THRESHOLD_SECONDS) * 1000L))
            }
        }
    }

    /**
     * After a review window ran out: the tabs quietly re-read, and the records when their screen is
     * shown. At most once per [REVIEW_EXPIRY_SYNC_MIN_INTERVAL_MILLIS]; returns whether it ran.
     */
    private fun syncExpiredReviews(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastReviewExpirySyncAt < REVIEW_EXPIRY_SYNC_MIN_INTERVAL_MILLIS) return false
        lastReviewExpirySyncAt = now
        viewModelScope.launch {
            quietRefreshPublished()
            val taskId = _state.value.publisherSubTaskRecordsTaskId
            if (currentRoute == PUBLISHER_SUB_TASK_RECORDS_ROUTE && taskId != null) {
                loadPublisherSubTaskRecords(taskId, _state.value.publisherSubTaskRecordsStatus)
            }
        }
        return true
    }

    // endregion

    // region Received orders

    private var ordersLoadJob: Job? = null
    private var ordersLoadStatus: String? = null
    private var ordersSearchJob: Job? = null
    private var orderReviewCountdownJob: Job? = null
    private val ordersQuietJobs = mutableMapOf<String, Job>()

    /** Whether "orders" is the route shown, so AppResumed refreshes the orders only while they show. */
    private var ordersShown = false

    /** The elapsed-time clock reading at which each status bucket was last loaded from page 1. */
    private val ordersLoadedAt = mutableMapOf<String, Long>()

    /** The server's latest received tab counts, which the buckets' signatures are compared with. */
    private var receivedTabSignatures: Map<String, TabSignature> = emptyMap()
    private var lastOrderReviewExpirySyncAt: Long? = null

    /** The claimer-list status filter of a tab key: "all" asks for every status (no filter). */
    private fun receivedOrderApiStatus(status: String): String? = status.takeUnless { it == "all" }

    /**
     * Applies [transform] to the state and keeps receivedOrders (where the submit screen finds its
     * sub-task) as every order held: the current tab's first, then the search's, then other tabs'.
     */
    private fun updateOrders(transform: (MainUiState) -> MainUiState) {
        _state.update { old ->
            val state = transform(old)
            val held = state.receivedOrderBucket().orders + state.receivedOrderSearch.results +
                state.receivedOrderBuckets.values.flatMap { it.orders }
            state.copy(receivedOrders = held.distinctBy { it.subTaskId })
        }
    }

    /** On "orders" the current tab is brought up to date; on other routes AppResumed leaves the orders alone. */
    private fun onOrdersScreen(route: String?) {
        ordersShown = route == MainTab.Orders.route
        if (ordersShown) syncReceivedOrders(_state.value.receivedOrderStatus, force = false)
    }

    private fun onOrdersResumed() {
        if (ordersShown) syncReceivedOrders(_state.value.receivedOrderStatus, force = false)
    }

    private fun changeReceivedOrderStatus(status: String) {
        _state.update { it.copy(receivedOrderStatus = status) }
        syncReceivedOrders(status, force = false)
    }

    /**
     * Fetches the tab counts (the badges) and brings the [status] bucket up to date: a bucket never
     * loaded loads page 1 with the spinner; a loaded one is refreshed quietly when [force] is set or
     * when its signature differs from the server's tab count. An unforced quiet refresh waits until
     * QUIET_REFRESH_SETTLE_MILLIS have passed since the bucket's last page-1 load, and one already
     * pending for the status is not repeated.
     */
    private fun syncReceivedOrders(status: String, force: Boolean) {
        if (_state.value.session == null) return
        if (!_state.value.receivedOrderBucket(status).hasLoaded) {
            if (!(_state.value.isLoadingOrders && ordersLoadStatus == status)) loadReceivedOrders(status)
            return
        }
        if (!force && ordersQuietJobs[status]?.isActive == true) return
        ordersQuietJobs[status]?.cancel()
        ordersQuietJobs[status] = viewModelScope.launch {
            val signature = fetchReceivedTabCounts()[status]
            if (!force && _state.value.receivedOrderBucket(status).signature == signature) return@launch
            val sinceLoad = SystemClock.elapsedRealtime() - (ordersLoadedAt[status] ?: Long.MIN_VALUE / 2)
            if (!force && sinceLoad < QUIET_REFRESH_SETTLE_MILLIS) delay(QUIET_REFRESH_SETTLE_MILLIS - sinceLoad)
            quietRefreshOrders(status)
        }
    }

    /** Fetches the tab counts: the badges show the action statuses' counts; returns every tab's signature. */
    private suspend fun fetchReceivedTabCounts(): Map<String, TabSignature> {
        runAuthorized { auth -> fetchTabCounts(auth) }.onSuccess { data ->
            receivedTabSignatures = data.received.mapValues { (_, tab) -> TabSignature(tab.count, tab.updatedAt) }
            _state.update { state ->
                state.copy(receivedOrderBadgeCounts = receivedOrderBadgeStatuses.associateWith { data.received[it]?.count ?: 0 })
            }
        }
        return receivedTabSignatures
    }

    /**
     * Loads page 1 of [status] with the spinner (isLoadingOrders), replacing its bucket; used for a
     * first load and for pull to refresh. A newer load cancels this one. On failure the bucket counts
     * as loaded (so its error shows) and keeps its orders; the message goes to receivedOrderErrors.
     */
    private fun loadReceivedOrders(status: String) {
        ordersLoadJob?.cancel()
        ordersLoadStatus = status
        ordersQuietJobs.remove(status)?.cancel()
        _state.update { it.copy(isLoadingOrders = true) }
        ordersLoadJob = viewModelScope.launch {
            val signature = fetchReceivedTabCounts()[status]
            val result = runAuthorized { auth ->
                fetchClaimerSubTasks(auth, receivedOrderApiStatus(status), null, 1, RECEIVED_ORDER_PAGE_SIZE)
            }
            ordersLoadedAt[status] = SystemClock.elapsedRealtime()
            updateOrders { state ->
                val done = state.copy(isLoadingOrders = false)
                result.fold(
                    onSuccess = { data ->
                        val orders = data.list.distinctBy { it.subTaskId }
                        val bucket = ReceivedOrderBucket(orders, 1, data.total, orders.size < data.total, true, signature)
                        done.copy(
                            receivedOrderBuckets = state.receivedOrderBuckets + (status to bucket),
                            receivedOrderErrors = state.receivedOrderErrors - status,
                            claimedTaskIds = state.claimedTaskIds + data.list.activeTaskIds(),
                        )
                    },
                    onFailure = { error ->
                        done.copy(
                            receivedOrderBuckets = state.receivedOrderBuckets + (status to state.receivedOrderBucket(status).copy(hasLoaded = true)),
                            receivedOrderErrors = state.receivedOrderErrors + (status to messageOf(error)),
                        )
                    },
                )
            }
            startOrderReviewCountdown()
        }
    }

    /** Appends the next page of the current tab, once its pages are exhausted or while a load runs. */
    private fun loadMoreReceivedOrders() {
        val current = _state.value
        val status = current.receivedOrderStatus
        val bucket = current.receivedOrderBucket(status)
        if (!bucket.hasMore || current.isLoadingOrders || current.isLoadingMoreOrders) return
        _state.update { it.copy(isLoadingMoreOrders = true) }
        viewModelScope.launch {
            val result = runAuthorized { auth ->
                fetchClaimerSubTasks(auth, receivedOrderApiStatus(status), null, bucket.page + 1, RECEIVED_ORDER_PAGE_SIZE)
            }
            updateOrders { state ->
                val done = state.copy(isLoadingMoreOrders = false)
                val held = state.receivedOrderBucket(status)
                result.fold(
                    onSuccess = { data ->
                        val orders = (held.orders + data.list).distinctBy { it.subTaskId }
                        val more = data.list.isNotEmpty() && orders.size < data.total
                        done.copy(
                            receivedOrderBuckets = state.receivedOrderBuckets +
                                (status to held.copy(orders = orders, page = bucket.page + 1, total = data.total, hasMore = more)),
                            claimedTaskIds = state.claimedTaskIds + data.list.activeTaskIds(),
                        )
                    },
                    onFailure = { error -> done.copy(notice = Notice(messageOf(error))) },
                )
            }
            startOrderReviewCountdown()
        }
    }

    /**
     * Reloads the pages of [status] already shown, without a spinner, at most QUIET_REFRESH_MAX_PAGES
     * of them (later pages come back through load more). The answer is dropped when the bucket's
     * paging moved meanwhile; a failure keeps what is shown.
     */
    private suspend fun quietRefreshOrders(status: String) {
        val before = _state.value.receivedOrderBucket(status)
        val signature = receivedTabSignatures[status]
        val (orders, total, pages) = fetchOrderPages(receivedOrderApiStatus(status), null, before.page) ?: return
        ordersLoadedAt[status] = SystemClock.elapsedRealtime()
        updateOrders { state ->
            val bucket = state.receivedOrderBucket(status)
            if (bucket.page != before.page) return@updateOrders state
            state.copy(
                receivedOrderBuckets = state.receivedOrderBuckets +
                    (status to ReceivedOrderBucket(orders, pages, total, orders.size < total, true, signature)),
                receivedOrderErrors = state.receivedOrderErrors - status,
            )
        }
        startOrderReviewCountdown()
    }

    /**
     * Fetches pages 1 to [pages] (at most QUIET_REFRESH_MAX_PAGES) of the claimer's sub-tasks, stopping
     * at the last page; returns the orders, the total and the pages fetched, or null on failure.
     */
    private suspend fun fetchOrderPages(status: String?, keyword: String?, pages: Int): Triple<List<ClaimedSubTaskSummary>, Int, Int>? {
        val orders = mutableListOf<ClaimedSubTaskSummary>()
        var total = 0
        var fetched = 0
        while (fetched < pages.coerceIn(1, QUIET_REFRESH_MAX_PAGES)) {
            val data = runAuthorized { auth ->
                fetchClaimerSubTasks(auth, status, keyword, fetched + 1, RECEIVED_ORDER_PAGE_SIZE)
            }.getOrNull() ?: return null
            fetched++
            orders += data.list
            total = data.total
            if (data.list.isEmpty() || orders.size >= total) break
        }
        return Triple(orders.distinctBy { it.subTaskId }, total, fetched)
    }

    private fun List<ClaimedSubTaskSummary>.activeTaskIds() = filter { it.subTaskStatus in activeSubTaskStatuses }.map { it.taskId }

    /** After an order changed on the server: the current tab (and badges) and a running search reload quietly. */
    private fun refreshOrdersAfterChange() {
        syncReceivedOrders(_state.value.receivedOrderStatus, force = true)
        if (_state.value.receivedOrderSearch.keyword.isNotEmpty()) refreshOrdersSearchQuietly()
    }

    /**
     * Counts down the pending_review orders' reviewRemainingSeconds (tabs and search): every second
     * once one is at or below REVIEW_COUNTDOWN_FINE_THRESHOLD_SECONDS, else about once a minute (the
     * step ends at that threshold). When one has reached zero the server (which approves it) is asked
     * again, at most once per REVIEW_EXPIRY_SYNC_MIN_INTERVAL_MILLIS. Stops when none counts down.
     */
    private fun startOrderReviewCountdown() {
        if (orderReviewCountdownJob?.isActive == true) return
        orderReviewCountdownJob = viewModelScope.launch {
            while (true) {
                val least = orderReviewCountdowns().minOrNull() ?: break
                val step = if (least <= REVIEW_COUNTDOWN_FINE_THRESHOLD_SECONDS) 1L else minOf(60L, least - REVIEW_COUNTDOWN_FINE_THRESHOLD_SECONDS)
                delay(step * 1000)
                updateOrders { state -> state.mapReceivedOrders { it.countedDown(step) } }
                val now = SystemClock.elapsedRealtime()
                val lastSync = lastOrderReviewExpirySyncAt
                if (0L in orderReviewCountdowns() && (lastSync == null || now - lastSync >= REVIEW_EXPIRY_SYNC_MIN_INTERVAL_MILLIS)) {
                    lastOrderReviewExpirySyncAt = now
                    syncExpiredOrderReviews()
                }
            }
        }
    }

    /** Quietly reloads each tab (and the search) holding a pending_review order whose countdown ran out. */
    private fun syncExpiredOrderReviews() {
        val state = _state.value
        val expired = { order: ClaimedSubTaskSummary ->
            order.subTaskStatus == PENDING_REVIEW_SUB_TASK_STATUS && order.reviewRemainingSeconds == 0L
        }
        state.receivedOrderBuckets.filterValues { bucket -> bucket.orders.any(expired) }.keys
            .forEach { status -> syncReceivedOrders(status, force = true) }
        if (state.receivedOrderSearch.results.any(expired)) refreshOrdersSearchQuietly()
    }

    private fun orderReviewCountdowns(): List<Long> = _state.value.receivedOrders
        .filter { it.subTaskStatus == PENDING_REVIEW_SUB_TASK_STATUS }.mapNotNull { it.reviewRemainingSeconds }

    private fun ClaimedSubTaskSummary.countedDown(seconds: Long): ClaimedSubTaskSummary {
        val remaining = reviewRemainingSeconds ?: return this
        if (subTaskStatus != PENDING_REVIEW_SUB_TASK_STATUS) return this
        return copy(reviewRemainingSeconds = (remaining - seconds).coerceAtLeast(0L))
    }

    private fun MainUiState.mapReceivedOrders(transform: (ClaimedSubTaskSummary) -> ClaimedSubTaskSummary) = copy(
        receivedOrderBuckets = receivedOrderBuckets.mapValues { (_, bucket) -> bucket.copy(orders = bucket.orders.map(transform)) },
        receivedOrderSearch = receivedOrderSearch.copy(results = receivedOrderSearch.results.map(transform)),
    )

    /**
     * Runs one claimer action on [subTaskId] with [flag] set meanwhile. On success [onSuccess] gets
     * the answer, the orders reload quietly and the parent task's detail, when open, reloads; a
     * refusal shows the server's message.
     */
    private fun <T> runOrderAction(
        subTaskId: Int,
        flag: (MainUiState, Boolean) -> MainUiState,
        call: suspend com.solrelix.app.data.network.BountyApi.(String) -> com.solrelix.app.data.model.ApiResponse<T>,
        onSuccess: (MainUiState, T) -> MainUiState,
    ) {
        _state.update { flag(it, true) }
        viewModelScope.launch {
            val result = runAuthorized(call)
            _state.update { state ->
                result.fold(
                    onSuccess = { data -> onSuccess(flag(state, false), data) },
                    onFailure = { error ->
                        val failed = flag(state, false)
                        if (error is ApiException && error.code == UNAUTHORIZED_CODE) failed else failed.copy(notice = Notice(messageOf(error)))
                    },
                )
            }
            if (result.isFailure) return@launch
            refreshOrdersAfterChange()
            val taskId = _state.value.receivedOrders.firstOrNull { it.subTaskId == subTaskId }?.taskId
            if (taskId != null && _state.value.selectedTask?.taskId == taskId) loadTaskDetail(taskId)
        }
    }

    /** Cancels a pending_submit claim; the slot goes back to the task. */
    private fun cancelSubTask(subTaskId: Int) {
        if (_state.value.isCancellingSubTask) return
        val taskId = _state.value.receivedOrders.firstOrNull { it.subTaskId == subTaskId }?.taskId
        runOrderAction(subTaskId, { state, on -> state.copy(isCancellingSubTask = on) }, { auth -> cancelSubTask(auth, subTaskId) }) { state, data ->
            val left = data.remainingDailyCancels?.let { "，今日还可取消 $it 次" }.orEmpty()
            state.copy(claimedTaskIds = state.claimedTaskIds - setOfNotNull(taskId), notice = Notice("已取消领取$left"))
        }
    }

    private fun confirmReject(subTaskId: Int) {
        val taskId = _state.value.receivedOrders.firstOrNull { it.subTaskId == subTaskId }?.taskId
        runOrderAction(subTaskId, { state, _ -> state }, { auth -> confirmReject(auth, subTaskId) }) { state, _ ->
            state.copy(claimedTaskIds = state.claimedTaskIds - setOfNotNull(taskId), notice = Notice("已确认驳回"))
        }
    }

    /** Appeals a rejection; the success dialog shows the sub-task number and the support contact. */
    private fun appealReject(subTaskId: Int, reason: String) {
        if (_state.value.isAppealingSubTask) return
        val subTaskNo = _state.value.receivedOrders.firstOrNull { it.subTaskId == subTaskId }?.subTaskNo
        runOrderAction(
            subTaskId,
            { state, on -> state.copy(isAppealingSubTask = on) },
            { auth -> appealSubTask(auth, subTaskId, AppealSubTaskRequest(reason.trim())) },
        ) { state, data ->
            state.copy(rejectAppealFeedback = RejectAppealFeedback(subTaskId, subTaskNo ?: data.appealNo.orEmpty(), data.supportContact))
        }
    }

    /**
     * Uploads the picked images (compressed by the repository) one by one into the sub-task's
     * attachment draft, up to MAX_TASK_IMAGES in all (the picker's limit); a failed one shows its
     * message and the rest go on.
     */
    private fun uploadSubTaskAttachments(subTaskId: Int, uris: List<String>) {
        val auth = authorization ?: return
        val room = MAX_TASK_IMAGES - _state.value.subTaskAttachmentDrafts[subTaskId].orEmpty().size
        if (uris.isEmpty() || room <= 0) return
        _state.update { it.copy(isUploadingSubTaskAttachment = true) }
        viewModelScope.launch {
            uris.take(room).forEach { uri ->
                val result = try {
                    Result.success(repository.uploadImage(getApplication(), auth, uri))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
                result.onSuccess { image ->
                    _state.update { state ->
                        val images = state.subTaskAttachmentDrafts[subTaskId].orEmpty() + image.toTaskImage()
                        state.copy(subTaskAttachmentDrafts = state.subTaskAttachmentDrafts + (subTaskId to images))
                    }
                }.onFailure { error ->
                    if (error is ApiException && error.code == UNAUTHORIZED_CODE) expireSession(error.message)
                    else _state.update { it.copy(notice = Notice(messageOf(error))) }
                }
            }
            _state.update { it.copy(isUploadingSubTaskAttachment = false) }
        }
    }

    private fun clearSubTaskAttachment(subTaskId: Int, url: String) = _state.update { state ->
        val images = state.subTaskAttachmentDrafts[subTaskId].orEmpty().filterNot { it.url == url }
        state.copy(subTaskAttachmentDrafts = state.subTaskAttachmentDrafts + (subTaskId to images))
    }

    /**
     * Submits the draft text and images. The screen has already closed, so the result comes as a
     * notice; on success the drafts are dropped and the orders reload, on failure the drafts stay.
     */
    private fun submitSubTask(subTaskId: Int) {
        val current = _state.value
        val text = current.subTaskDrafts[subTaskId].orEmpty().trim()
        if (current.isSubmittingSubTask) return
        if (text.isEmpty()) return _state.update { it.copy(notice = Notice("请填写完成描述")) }
        val urls = current.subTaskAttachmentDrafts[subTaskId].orEmpty().map { it.url }
        runOrderAction(
            subTaskId,
            { state, on -> state.copy(isSubmittingSubTask = on) },
            { auth -> submitSubTask(auth, subTaskId, SubmitSubTaskRequest(text, urls, urls.firstOrNull())) },
        ) { state, _ ->
            state.copy(
                subTaskDrafts = state.subTaskDrafts - subTaskId,
                subTaskAttachmentDrafts = state.subTaskAttachmentDrafts - subTaskId,
                notice = Notice("提交成功，等待发布方审核"),
            )
        }
    }

    /** Searches the claimer's sub-tasks (every status) for the typed keyword; a blank one clears the results. */
    private fun submitOrdersSearch() {
        val keyword = _state.value.receivedOrderSearch.input.trim()
        ordersSearchJob?.cancel()
        if (keyword.isEmpty()) return updateOrders { it.copy(receivedOrderSearch = ListSearchState(input = it.receivedOrderSearch.input)) }
        updateOrders { it.copy(receivedOrderSearch = it.receivedOrderSearch.searching()) }
        ordersSearchJob = viewModelScope.launch {
            val result = runAuthorized { auth -> fetchClaimerSubTasks(auth, null, keyword, 1, RECEIVED_ORDER_PAGE_SIZE) }
            updateOrders { state ->
                val search = state.receivedOrderSearch
                state.copy(
                    receivedOrderSearch = result.fold(
                        onSuccess = { data -> search.loaded(keyword, data.list.distinctBy { it.subTaskId }, data.total) },
                        onFailure = { error -> search.failed(keyword, messageOf(error)) },
                    ),
                )
            }
            startOrderReviewCountdown()
        }
    }

    /** Appends the next page of the submitted keyword's results. */
    private fun loadMoreOrdersSearch() {
        val search = _state.value.receivedOrderSearch
        if (!search.hasMore || search.isLoading || search.isLoadingMore) return
        updateOrders { it.copy(receivedOrderSearch = it.receivedOrderSearch.copy(isLoadingMore = true)) }
        ordersSearchJob = viewModelScope.launch {
            val result = runAuthorized { auth ->
                fetchClaimerSubTasks(auth, null, search.keyword, search.page + 1, RECEIVED_ORDER_PAGE_SIZE)
            }
            updateOrders { state ->
                val held = state.receivedOrderSearch
                state.copy(
                    receivedOrderSearch = result.fold(
                        onSuccess = { data ->
                            val merged = (held.results + data.list).distinctBy { it.subTaskId }
                            held.appended(merged, data.total, search.page + 1, data.list.size)
                        },
                        onFailure = { error -> held.copy(isLoadingMore = false, error = messageOf(error)) },
                    ),
                )
            }
            startOrderReviewCountdown()
        }
    }

    private fun clearOrdersSearch() {
        ordersSearchJob?.cancel()
        updateOrders { it.copy(receivedOrderSearch = ListSearchState()) }
    }

    /** Reloads the results already shown for the submitted keyword, without placeholders. */
    private fun refreshOrdersSearchQuietly() {
        val search = _state.value.receivedOrderSearch
        ordersSearchJob?.cancel()
        ordersSearchJob = viewModelScope.launch {
            val (orders, total, pages) = fetchOrderPages(null, search.keyword, search.page) ?: return@launch
            updateOrders { state ->
                if (state.receivedOrderSearch.keyword != search.keyword) return@updateOrders state
                state.copy(receivedOrderSearch = state.receivedOrderSearch.appended(orders, total, pages, orders.size))
            }
        }
    }

    // endregion

    // region Wallet and bills

    /**
     * Reloads the wallet amounts, and beside them the current withdraw rule and the first page of
     * withdraw orders. A failure keeps what was shown and lands in walletError or financeError.
     */
    private fun refreshWallet() {
        _state.update { it.copy(isLoadingWallet = true, isLoadingFinance = true) }
        viewModelScope.launch {
            val result = runAuthorized { auth -> fetchWallet(auth) }
            _state.update {
                it.copy(
                    isLoadingWallet = false,
                    wallet = result.getOrNull() ?: it.wallet,
                    walletError = result.exceptionOrNull()?.let(::messageOf),
                )
            }
        }
        viewModelScope.launch {
            val rule = runRequest { fetchWithdrawRule() }
            val orders = runAuthorized { auth -> fetchWithdrawOrders(auth) }
            _state.update {
                it.copy(
                    isLoadingFinance = false,
                    withdrawRule = rule.getOrNull() ?: it.withdrawRule,
                    withdrawOrders = orders.getOrNull()?.list ?: it.withdrawOrders,
                    financeError = (orders.exceptionOrNull() ?: rule.exceptionOrNull())?.let(::messageOf),
                )
            }
        }
    }

    /**
     * The app's own check of a withdraw amount: above zero, within the loaded rule's minimum and
     * maximum, and not above the withdrawable balance. Returns the text to show, or null when the
     * amount may be sent; the daily count and the fee are the server's to apply.
     */
    private fun withdrawRefusal(amount: Double, current: MainUiState): String? {
        val rule = current.withdrawRule
        val maxAmount = rule?.maxAmount
        val withdrawable = current.wallet?.withdrawableAmount
        return when {
            amount <= 0 -> "请输入正确的提现金额"
            rule != null && amount < rule.minAmount -> "单笔提现金额不能低于 ¥${rule.minAmount.money()}"
            maxAmount != null && amount > maxAmount -> "单笔提现金额不能超过 ¥${maxAmount.money()}"
            withdrawable != null && amount > withdrawable -> "可提现余额不足，当前可提现 ¥${withdrawable.money()}"
            else -> null
        }
    }

    /**
     * Sends a withdraw order to the payee's Alipay account once [withdrawRefusal] passes it. On
     * success the fee and the amount paid out are shown and the wallet reloads; a refusal shows the
     * server's message.
     */
    private fun withdrawWallet(action: MainAction.WithdrawWallet) {
        val current = _state.value
        if (current.isSubmittingWithdraw) return
        withdrawRefusal(action.amount, current)?.let { message ->
            _state.update { it.copy(notice = Notice(message)) }
            return
        }
        _state.update { it.copy(isSubmittingWithdraw = true) }
        viewModelScope.launch {
            val request = WithdrawRequest(action.amount, "alipay", action.payeeAccount, action.payeeName)
            runAuthorized { auth -> createWithdrawOrder(auth, request) }
                .onSuccess { order ->
                    _state.update {
                        it.copy(
                            isSubmittingWithdraw = false,
                            notice = Notice(
                                "提现申请已提交，手续费 ¥${order.feeAmount.money()}，实际到账 ¥${order.actualAmount.money()}",
                            ),
                        )
                    }
                    refreshWallet()
                }
                .onFailure { error ->
                    _state.update { it.copy(isSubmittingWithdraw = false, notice = Notice(messageOf(error))) }
                }
        }
    }

    /**
     * Creates a recharge order and hands its checkout URL to the app shell, which opens it in the
     * browser and answers with ExternalCheckoutOpened; the order id is kept for the status poll.
     * isSubmittingRecharge stays set until that answer, or is cleared here on a failure.
     */
    private fun rechargeWallet(amount: Double) {
        if (_state.value.isSubmittingRecharge) return
        _state.update { it.copy(isSubmittingRecharge = true) }
        viewModelScope.launch {
            runAuthorized { auth -> createRecharge(auth, RechargeRequest(amount)) }
                .onSuccess { order ->
                    val checkoutUrl = order.checkoutUrl
                    _state.update {
                        if (checkoutUrl.isNullOrBlank()) {
                            it.copy(isSubmittingRecharge = false, notice = Notice("暂时无法发起支付，请稍后重试"))
                        } else {
                            it.copy(externalCheckoutUrl = checkoutUrl, externalRechargeOrderId = order.rechargeOrderId)
                        }
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(isSubmittingRecharge = false, notice = Notice(messageOf(error))) }
                }
        }
    }

    /**
     * Loads the wallet transactions (one page of the API's default size, which covers a long
     * history). A failure keeps the rows already shown and sets walletTransactionsError.
     */
    private fun loadWalletTransactions() {
        _state.update { it.copy(isLoadingWalletTransactions = true, walletTransactionsError = null) }
        viewModelScope.launch {
            runAuthorized { auth -> fetchWalletTransactions(auth) }
                .onSuccess { page ->
                    _state.update {
                        it.copy(
                            isLoadingWalletTransactions = false,
                            walletTransactions = page.list,
                            walletTransactionTotal = page.total,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(isLoadingWalletTransactions = false, walletTransactionsError = messageOf(error))
                    }
                }
        }
    }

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
            AuthMode.SmsLogin -> {
                val errors = AuthErrors(
                    mobile = "请输入手机号".takeIf { current.mobile.isBlank() },
                    verificationCode = "请输入短信验证码".takeIf { current.verificationCode.isBlank() },
                )
                if (hasAuthErrors(errors)) return
                signIn { loginWithSmsCode(SmsLoginRequest(current.mobile.trim(), current.verificationCode.trim())) }
            }
            AuthMode.Register -> submitRegister(current)
        }
    }

    /**
     * Runs a sign-in call; on success the session is stored and the app moves on to the square.
     * A non-blank [avatarUri] (picked while registering) is then uploaded as the new account's avatar.
     */
    private fun signIn(avatarUri: String = "", call: suspend com.solrelix.app.data.network.BountyApi.() -> com.solrelix.app.data.model.ApiResponse<LoginData>) {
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
                            registerPasswordConfirm = "",
                            loginSuccessSignal = it.loginSuccessSignal + 1,
                        )
                    }
                    if (avatarUri.isBlank()) refreshMe() else uploadRegisterAvatar(avatarUri)
                }
                .onFailure { error ->
                    _state.update { it.copy(isSubmittingAuth = false, notice = Notice(messageOf(error))) }
                }
        }
    }

    private fun refreshMe() {
        viewModelScope.launch {
            _state.update { it.copy(isLoadingProfile = true) }
            runAuthorized { auth -> fetchMe(auth) }.onSuccess(::storeProfile)
            _state.update { it.copy(isLoadingProfile = false) }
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
