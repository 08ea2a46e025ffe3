package com.solrelix.app.ui

import com.solrelix.app.data.model.Announcement
import com.solrelix.app.data.model.AppVersionInfo
import com.solrelix.app.data.model.ClaimedSubTaskSummary
import com.solrelix.app.data.model.LoginData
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
    val registerAvatarUri: String? = null,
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
    val appUpdateError: String = "",
    val editProfileNickname: String = "",
    val editProfileAvatarUrl: String? = null,
    val editProfileAvatarImageId: Int? = null,
    val editProfileGender: Int = 0,
    val editProfileBirthday: String = "",
    val editProfileProvince: String = "",
    val editProfileCity: String = "",
    val editProfileDistrict: String = "",
    val editProfileBio: String = "",
    val profileSaveSignal: Int = 0,
    val passwordVerificationMode: PasswordVerificationMode = PasswordVerificationMode.Password,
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
    val supportContactsError: String = "",
    val showSupportContactDialog: Boolean = false,
    val taskFeedSort: TaskSquareSort = TaskSquareSort.Amount,
    val taskFeedBuckets: Map<String, TaskFeedBucket> = emptyMap(),
    val taskFeedErrors: Map<String, String> = emptyMap(),
    val taskSearchResults: List<TaskSummary> = emptyList(),
    val taskSearchKeyword: String = "",
    val taskSearchTarget: TaskSearchTarget = TaskSearchTarget.Tasks,
    val taskSearchPage: Int = 1,
    val taskSearchTotal: Int = 0,
    val hasMoreTaskSearch: Boolean = false,
    val taskSearchLoaded: Boolean = false,
    val taskSearchError: String = "",
    val userSearchResults: List<UserPublicProfile> = emptyList(),
    val userSearchKeyword: String = "",
    val userSearchPage: Int = 1,
    val userSearchTotal: Int = 0,
    val hasMoreUserSearch: Boolean = false,
    val userSearchLoaded: Boolean = false,
    val userSearchError: String = "",
    val publishedTaskSearch: ListSearchState<PublisherTaskSummary> = ListSearchState(),
    val receivedOrderSearch: ListSearchState<ClaimedSubTaskSummary> = ListSearchState(),
    val announcements: List<Announcement> = emptyList(),
    val dismissedAnnouncementIds: Set<Int> = emptySet(),
    val selectedTask: TaskDetail? = null,
    val favoriteTasks: List<TaskSummary> = emptyList(),
    val favoriteTaskIds: Set<Int> = emptySet(),
    val isLoadingFavorites: Boolean = false,
    val favoritesError: String = "",
    val viewedUserProfile: UserPublicProfile? = null,
    val viewedUserTasks: List<TaskSummary> = emptyList(),
    val isLoadingUserProfile: Boolean = false,
    val userProfileError: String = "",
    val isTogglingFollow: Boolean = false,
    val relationOwnerId: Int? = null,
    val relationType: UserRelationType? = null,
    val relationUsers: List<UserPublicProfile> = emptyList(),
    val relationUsersPage: Int = 1,
    val relationUsersTotal: Int = 0,
    val hasMoreRelationUsers: Boolean = false,
    val isLoadingRelationUsers: Boolean = false,
    val isLoadingMoreRelationUsers: Boolean = false,
    val relationUsersError: String = "",
    val wallet: WalletInfo? = null,
    val walletError: String = "",
    val walletTransactions: List<WalletTransactionData> = emptyList(),
    val walletTransactionTotal: Int = 0,
    val isLoadingWalletTransactions: Boolean = false,
    val walletTransactionsError: String = "",
    val withdrawRule: WithdrawRuleData? = null,
    val withdrawOrders: List<WithdrawOrderData> = emptyList(),
    val financeError: String = "",
    val receivedOrders: List<ClaimedSubTaskSummary> = emptyList(),
    val receivedOrderBuckets: Map<String, ReceivedOrderBucket> = emptyMap(),
    val receivedOrderErrors: Map<String, String> = emptyMap(),
    val receivedOrderBadgeCounts: Map<String, Int> = emptyMap(),
    val receivedOrderPage: Int = 1,
    val receivedOrderTotal: Int = 0,
    val hasMoreReceivedOrders: Boolean = false,
    val claimedTaskIds: Set<Int> = emptySet(),
    val receivedOrderStatus: String = "",
    val subTaskDrafts: Map<Int, String> = emptyMap(),
    val subTaskAttachmentDrafts: Map<Int, List<UploadedTaskImage>> = emptyMap(),
    val publishedTaskTab: String = "",
    val publishedTasks: List<PublisherTaskSummary> = emptyList(),
    val publishedTaskBuckets: Map<String, PublishedTaskBucket> = emptyMap(),
    val publishedTaskErrors: Map<String, String> = emptyMap(),
)
