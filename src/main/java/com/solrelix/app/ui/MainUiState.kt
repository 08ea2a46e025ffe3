package com.solrelix.app.ui

import com.solrelix.app.data.model.Announcement
import com.solrelix.app.data.model.AppVersionInfo
import com.solrelix.app.data.model.ClaimedSubTaskSummary
import com.solrelix.app.data.model.CreateTaskQuoteData
import com.solrelix.app.data.model.LoginData
import com.solrelix.app.data.model.PendingReviewSubTask
import com.solrelix.app.data.model.PublisherSubTaskRecord
import com.solrelix.app.data.model.PublisherTaskDetail
import com.solrelix.app.data.model.PublisherTaskSummary
import com.solrelix.app.data.model.SupportContactData
import com.solrelix.app.data.model.TaskDetail
import com.solrelix.app.data.model.TaskSummary
import com.solrelix.app.data.model.UserMeData
import com.solrelix.app.data.model.UserPublicProfile
import com.solrelix.app.data.model.WalletInfo
import com.solrelix.app.data.model.WalletTransactionData
import com.solrelix.app.data.model.WithdrawOrderData
import com.solrelix.app.data.model.WithdrawRuleData

/**
 * Single immutable snapshot of the main screen's state; every property has a default, so
 * MainUiState() alone is a valid start with no session, no profile and empty lists and maps. Being
 * a data class, it is changed by copying it with new values, and two snapshots with equal fields
 * compare equal. isNetworkAvailable starts as null, a third value beside true and false, so checks
 * on it must handle null rather than treat it as a plain Boolean. The paged lists (task search,
 * user search, relation users, received orders) all start at page 1 with a total of 0 and no
 * further pages. Each has its own page, total and has-more fields, so resetting one list does not
 * touch the others. Published-task and received-order searches keep their own paging in
 * ListSearchState instead of flat fields.
 *
 * An update that changes no value produces an equal state. Most error fields are String?
 * defaulting to null, so readers must treat both null and blank as no error.
 * cancellingPendingPaymentTaskId holds at most one ID, so only one pending-payment cancellation
 * can be marked as in progress at a time.
 */
data class MainUiState(
    val authMode: AuthMode = AuthMode.Login,
    val mobile: String = "",
    val password: String = "",
    val registerPasswordConfirm: String = "",
    val verificationCode: String = "",
    val imageCaptchaId: String = "",
    val imageCaptchaBase64: String = "",
    val imageCaptchaCode: String = "",
    val nickname: String = "",
    val invitationCode: String = "",
    val registerAvatarUri: String = "",
    val registerGender: Int = 0,
    val registerBirthday: String = "",
    val registerProvince: String = "",
    val registerCity: String = "",
    val registerDistrict: String = "",
    val registerBio: String = "",
    val smsResendSeconds: Int = 0,
    val searchKeyword: String = "",
    val loginSuccessSignal: Int = 0,
    val session: LoginData? = null,
    val userProfile: UserMeData? = null,
    val isNetworkAvailable: Boolean? = null,
    val showNetworkRestoredBanner: Boolean = false,
    val appVersionInfo: AppVersionInfo? = null,
    val isCheckingAppUpdate: Boolean = false,
    val appUpdateError: String? = null,
    val editProfileNickname: String = "",
    val editProfileAvatarUrl: String = "",
    val editProfileAvatarImageId: Int? = null,
    val editProfileGender: Int = 0,
    val editProfileBirthday: String = "",
    val editProfileProvince: String = "",
    val editProfileCity: String = "",
    val editProfileDistrict: String = "",
    val editProfileBio: String = "",
    val profileSaveSignal: Int = 0,
    val passwordVerificationMode: PasswordVerificationMode = PasswordVerificationMode.OldPassword,
    val changeOldPassword: String = "",
    val changeNewPassword: String = "",
    val changeNewPasswordConfirm: String = "",
    val changeSmsCode: String = "",
    val changeImageCaptchaId: String = "",
    val changeImageCaptchaBase64: String = "",
    val changeImageCaptchaCode: String = "",
    val changeSmsResendSeconds: Int = 0,
    val passwordChangeSuccessSignal: Int = 0,
    val feedbackContent: String = "",
    val isSubmittingFeedback: Boolean = false,
    val supportContacts: List<SupportContactData> = emptyList(),
    val isLoadingSupportContacts: Boolean = false,
    val supportContactsError: String? = null,
    val showSupportContactDialog: Boolean = false,
    val taskFeedSort: TaskSquareSort = TaskSquareSort.Weight,
    val taskFeedBuckets: Map<String, TaskFeedBucket> = emptyMap(),
    val taskFeedErrors: Map<String, String> = emptyMap(),
    val taskSearchResults: List<TaskSummary> = emptyList(),
    val taskSearchKeyword: String = "",
    val taskSearchTarget: TaskSearchTarget = TaskSearchTarget.Tasks,
    val taskSearchPage: Int = 1,
    val taskSearchTotal: Int = 0,
    val hasMoreTaskSearch: Boolean = false,
    val taskSearchLoaded: Boolean = false,
    val taskSearchError: String? = null,
    val userSearchResults: List<UserPublicProfile> = emptyList(),
    val userSearchKeyword: String = "",
    val userSearchPage: Int = 1,
    val userSearchTotal: Int = 0,
    val hasMoreUserSearch: Boolean = false,
    val userSearchLoaded: Boolean = false,
    val userSearchError: String? = null,
    val publishedTaskSearch: ListSearchState<PublisherTaskSummary> = ListSearchState(),
    val receivedOrderSearch: ListSearchState<ClaimedSubTaskSummary> = ListSearchState(),
    val announcements: List<Announcement> = emptyList(),
    val dismissedAnnouncementIds: Set<Int> = emptySet(),
    val selectedTask: TaskDetail? = null,
    val favoriteTasks: List<TaskSummary> = emptyList(),
    val favoriteTaskIds: Set<Int> = emptySet(),
    val isLoadingFavorites: Boolean = false,
    val favoritesError: String? = null,
    val viewedUserProfile: UserPublicProfile? = null,
    val viewedUserTasks: List<TaskSummary> = emptyList(),
    val isLoadingUserProfile: Boolean = false,
    val userProfileError: String? = null,
    val isTogglingFollow: Boolean = false,
    val relationOwnerId: Int? = null,
    val relationType: UserRelationType = UserRelationType.Following,
    val relationUsers: List<UserPublicProfile> = emptyList(),
    val relationUsersPage: Int = 1,
    val relationUsersTotal: Int = 0,
    val relationUsersHasMore: Boolean = false,
    val togglingFollowUserIds: Set<Int> = emptySet(),
    val hasMoreRelationUsers: Boolean = false,
    val isLoadingRelationUsers: Boolean = false,
    val isLoadingMoreRelationUsers: Boolean = false,
    val relationUsersError: String? = null,
    val wallet: WalletInfo? = null,
    val walletError: String? = null,
    val walletTransactions: List<WalletTransactionData> = emptyList(),
    val walletTransactionTotal: Int = 0,
    val isLoadingWalletTransactions: Boolean = false,
    val walletTransactionsError: String? = null,
    val withdrawRule: WithdrawRuleData? = null,
    val withdrawOrders: List<WithdrawOrderData> = emptyList(),
    val financeError: String? = null,
    val receivedOrders: List<ClaimedSubTaskSummary> = emptyList(),
    val receivedOrderBuckets: Map<String, ReceivedOrderBucket> = emptyMap(),
    val receivedOrderErrors: Map<String, String> = emptyMap(),
    val receivedOrderBadgeCounts: Map<String, Int> = emptyMap(),
    val receivedOrderPage: Int = 1,
    val receivedOrderTotal: Int = 0,
    val hasMoreReceivedOrders: Boolean = false,
    val claimedTaskIds: Set<Int> = emptySet(),
    val receivedOrderStatus: String = "all",
    val subTaskDrafts: Map<Int, String> = emptyMap(),
    val subTaskAttachmentDrafts: Map<Int, List<UploadedTaskImage>> = emptyMap(),
    val publishedTaskTab: String = "pending_payment",
    val publishedTasks: List<PublisherTaskSummary> = emptyList(),
    val publishedTaskBuckets: Map<String, PublishedTaskBucket> = emptyMap(),
    val publishedTaskErrors: Map<String, String> = emptyMap(),
    val publishedTaskBadgeCounts: Map<String, Int> = emptyMap(),
    val publishedTaskPage: Int = 1,
    val publishedTaskTotal: Int = 0,
    val hasMorePublishedTasks: Boolean = false,
    val selectedPublishedTask: PublisherTaskDetail? = null,
    val paymentCountdown: PaymentCountdown? = null,
    val publisherSubTaskRecords: List<PublisherSubTaskRecord> = emptyList(),
    val pendingReviewSubTasks: List<PendingReviewSubTask> = emptyList(),
    val reviewRemarks: Map<Int, String> = emptyMap(),
    val reviewCountdowns: Map<Int, Long> = emptyMap(),
    val publisherSubTaskRecordsTaskId: Int? = null,
    val publisherSubTaskRecordsStatus: String = "all",
    val createTaskForm: CreateTaskForm = CreateTaskForm(),
    val createTaskErrors: CreateTaskErrors = CreateTaskErrors(),
    val createTaskTouched: Set<String> = emptySet(),
    val createTaskScrollToField: String? = null,
    val createTaskStep: CreateTaskStep = CreateTaskStep.Editing,
    val editPublishedTaskId: Int? = null,
    val editPublishedTaskForm: CreateTaskForm = CreateTaskForm(),
    val editPublishedTaskErrors: CreateTaskErrors = CreateTaskErrors(),
    val createdTaskFeedback: CreatedTaskFeedback? = null,
    val claimedTaskFeedback: ClaimedTaskFeedback? = null,
    val rejectAppealFeedback: RejectAppealFeedback? = null,
    val createTaskQuote: CreateTaskQuoteData? = null,
    val isLoadingTasks: Boolean = false,
    val isLoadingMoreTasks: Boolean = false,
    val isSubmittingAuth: Boolean = false,
    val isSendingSmsCode: Boolean = false,
    val isLoadingImageCaptcha: Boolean = false,
    val isCreatingTask: Boolean = false,
    val isPayingPublisherTask: Boolean = false,
    val cancellingPendingPaymentTaskId: Int? = null,
    val isLoadingDetail: Boolean = false,
    val isLoadingWallet: Boolean = false,
    val isLoadingFinance: Boolean = false,
    val isSubmittingRecharge: Boolean = false,
    val isSubmittingWithdraw: Boolean = false,
    val isLoadingProfile: Boolean = false,
    val isUploadingAvatar: Boolean = false,
    val isSavingProfile: Boolean = false,
    val isSubmittingPasswordChange: Boolean = false,
    val isSendingChangeSmsCode: Boolean = false,
    val isLoadingChangeImageCaptcha: Boolean = false,
    val isLoadingPublishedTasks: Boolean = false,
    val isLoadingMorePublishedTasks: Boolean = false,
    val isLoadingPublishedTaskDetail: Boolean = false,
    val isLoadingPublisherSubTaskRecords: Boolean = false,
    val isLoadingOrders: Boolean = false,
    val isLoadingMoreOrders: Boolean = false,
    val isSubmittingSubTask: Boolean = false,
    val isCancellingSubTask: Boolean = false,
    val isAppealingSubTask: Boolean = false,
    val isUploadingSubTaskAttachment: Boolean = false,
    // 保留多个正在删除/审核的任务 ID。
    val deletingPublishedTaskIds: Set<Int> = emptySet(),
    val reviewingSubTaskIds: Set<Int> = emptySet(),
    val isLoadingCreateQuote: Boolean = false,
    val isUploadingTaskImage: Boolean = false,
    val isUpdatingPublishedTask: Boolean = false,
    val isLoadingTaskSearch: Boolean = false,
    val isLoadingMoreTaskSearch: Boolean = false,
    val externalCheckoutUrl: String? = null,
    val externalPaymentTaskId: Int? = null,
    val externalRechargeOrderId: Int? = null,
    val authErrors: AuthErrors = AuthErrors(),
    val changePasswordErrors: ChangePasswordErrors = ChangePasswordErrors(),
    val editProfileNicknameError: String? = null,
    val notice: Notice? = null,
) {
    // Search mode stays on when any one of three things holds: results have been loaded, a
    // non-blank error is present, or the keyword has non-whitespace text. The error check uses
    // isNullOrBlank because the error fields are nullable and may also hold an empty string, so
    // both null and "" mean no error. For example, a keyword of "   " with nothing loaded and
    // error "" gives false, while an empty keyword with error "timeout" gives true, so a failed
    // search keeps the search view instead of falling back to the feed. Leaving search mode
    // therefore needs all three reset: taskSearchLoaded false, taskSearchError null or blank, and
    // taskSearchKeyword blank.
    val searchMode: Boolean get() = taskSearchLoaded || !taskSearchError.isNullOrBlank() ||
            taskSearchKeyword.isNotBlank()
    // This is true whenever selectedTask is set, even if isLoadingDetail is also true, because it
    // looks at no other field.
    val hasAnyTaskInfo: Boolean get() = selectedTask != null
    // Only an explicit false produces the offline text. Both null, which is the default, and true
    // yield an empty string, so this property cannot tell an unknown state from an online one. The
    // result is never null, so callers should test it for emptiness.
    val activeNetworkMessage: String get() = if (isNetworkAvailable == false) {
        "当前网络不可用，请检查 Wi-Fi 或移动数据网络。"
    } else {
        ""
    }
}
