/*
 * Holds the main screen's whole state as one value: MainUiState bundles form input, loaded data,
 * paging counters, loading flags and error text for sign-in, profile, tasks, orders, wallet and
 * search. It also derives three read-only values from these properties. The class replaces the
 * generated equals with a hand-written check. That check walks all 185 constructor properties in
 * declaration order and stops at the first difference. The compiler still generates hashCode, copy
 * and toString from the same properties. The three derived values read only properties that equals
 * compares, so two equal states always agree on them.
 */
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
 *
 * Single immutable snapshot of the screen state, with a default for every property so that
 * MainUiState() is a valid starting state. Changes are made by building a new instance, not by
 * mutating this one. A new property also needs a matching comparison in equals below.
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
    // In a data class, an explicit equals stops the compiler from generating one, but hashCode,
    // copy, toString and the componentN functions are still generated from the primary
    // constructor. This method compares those same 185 properties, so equal states still get equal
    // hash codes. The computed members declared in the body are not compared directly. Each is a
    // pure function of compared properties, so nothing is lost by skipping them.
    override fun equals(other: Any?): Boolean {
        // Identity shortcut. It returns before any of the 185 field checks when both sides are the
        // same instance, such as the same reference read twice. Every copy call builds a new
        // instance, so a copied state always goes through the full comparison even when no value
        // changed.
        if (this === other) return true
        // The smart cast after this check gives typed access to other's properties below. It also
        // rejects null and any unrelated type. A data class cannot be declared open, so no
        // subclass can reach this point with extra state.
        if (other !is MainUiState) return false

        // From here on, each check returns false at the first property that differs. The checks
        // follow the constructor's declaration order. Reordering them would change only how
        // quickly a mismatch is found, never the result.
        if (authMode != other.authMode) return false
        if (mobile != other.mobile) return false
        if (password != other.password) return false
        if (registerPasswordConfirm != other.registerPasswordConfirm) return false
        if (verificationCode != other.verificationCode) return false
        if (imageCaptchaId != other.imageCaptchaId) return false
        // The captcha image is held as a whole Base64 string. Two states that differ only by a
        // newly fetched image compare unequal here, even when the captcha ID and typed code match.
        if (imageCaptchaBase64 != other.imageCaptchaBase64) return false
        if (imageCaptchaCode != other.imageCaptchaCode) return false
        if (nickname != other.nickname) return false
        if (invitationCode != other.invitationCode) return false
        if (registerAvatarUri != other.registerAvatarUri) return false
        if (registerGender != other.registerGender) return false
        if (registerBirthday != other.registerBirthday) return false
        if (registerProvince != other.registerProvince) return false
        if (registerCity != other.registerCity) return false
        if (registerDistrict != other.registerDistrict) return false
        if (registerBio != other.registerBio) return false
        if (smsResendSeconds != other.smsResendSeconds) return false
        if (searchKeyword != other.searchKeyword) return false
        // An Int counter compared by value. Raising it from 3 to 4 with nothing else changed still
        // makes the two states unequal, so a second identical success can be told apart from the
        // first.
        if (loginSuccessSignal != other.loginSuccessSignal) return false
        // Session and profile objects are compared with their own equals. Whether a refreshed but
        // identical login result counts as a change therefore depends on how those types define
        // equality.
        if (session != other.session) return false
        if (userProfile != other.userProfile) return false
        // A Boolean? compared with != treats null, true and false as three distinct values. Going
        // from null to false counts as a change. The null to true case differs here too, even
        // though activeNetworkMessage below returns "" for both null and true.
        if (isNetworkAvailable != other.isNetworkAvailable) return false
        if (showNetworkRestoredBanner != other.showNetworkRestoredBanner) return false
        if (appVersionInfo != other.appVersionInfo) return false
        if (isCheckingAppUpdate != other.isCheckingAppUpdate) return false
        if (appUpdateError != other.appUpdateError) return false
        if (editProfileNickname != other.editProfileNickname) return false
        if (editProfileAvatarUrl != other.editProfileAvatarUrl) return false
        if (editProfileAvatarImageId != other.editProfileAvatarImageId) return false
        if (editProfileGender != other.editProfileGender) return false
        if (editProfileBirthday != other.editProfileBirthday) return false
        if (editProfileProvince != other.editProfileProvince) return false
        if (editProfileCity != other.editProfileCity) return false
        if (editProfileDistrict != other.editProfileDistrict) return false
        if (editProfileBio != other.editProfileBio) return false
        // Same counter rule as loginSuccessSignal. A bump alone makes the snapshot unequal to the
        // previous one.
        if (profileSaveSignal != other.profileSaveSignal) return false
        if (passwordVerificationMode != other.passwordVerificationMode) return false
        if (changeOldPassword != other.changeOldPassword) return false
        if (changeNewPassword != other.changeNewPassword) return false
        if (changeNewPasswordConfirm != other.changeNewPasswordConfirm) return false
        if (changeSmsCode != other.changeSmsCode) return false
        if (changeImageCaptchaId != other.changeImageCaptchaId) return false
        if (changeImageCaptchaBase64 != other.changeImageCaptchaBase64) return false
        if (changeImageCaptchaCode != other.changeImageCaptchaCode) return false
        if (changeSmsResendSeconds != other.changeSmsResendSeconds) return false
        if (passwordChangeSuccessSignal != other.passwordChangeSuccessSignal) return false
        if (feedbackContent != other.feedbackContent) return false
        if (isSubmittingFeedback != other.isSubmittingFeedback) return false
        // List equality is element by element and order matters. The same contacts in a different
        // order make the states unequal. Two empty lists compare equal whatever their instances.
        if (supportContacts != other.supportContacts) return false
        if (isLoadingSupportContacts != other.isLoadingSupportContacts) return false
        if (supportContactsError != other.supportContactsError) return false
        if (showSupportContactDialog != other.showSupportContactDialog) return false
        if (taskFeedSort != other.taskFeedSort) return false
        // Map equality compares entry sets and ignores insertion order. Buckets added as "a" then
        // "b" equal buckets added as "b" then "a". A key mapped to an empty bucket still differs
        // from that key being absent.
        if (taskFeedBuckets != other.taskFeedBuckets) return false
        if (taskFeedErrors != other.taskFeedErrors) return false
        if (taskSearchResults != other.taskSearchResults) return false
        if (taskSearchKeyword != other.taskSearchKeyword) return false
        if (taskSearchTarget != other.taskSearchTarget) return false
        if (taskSearchPage != other.taskSearchPage) return false
        if (taskSearchTotal != other.taskSearchTotal) return false
        if (hasMoreTaskSearch != other.hasMoreTaskSearch) return false
        // The loaded flag is compared on its own. A finished search with zero results differs from
        // a search that never ran, even though both hold an empty result list.
        if (taskSearchLoaded != other.taskSearchLoaded) return false
        if (taskSearchError != other.taskSearchError) return false
        if (userSearchResults != other.userSearchResults) return false
        if (userSearchKeyword != other.userSearchKeyword) return false
        if (userSearchPage != other.userSearchPage) return false
        if (userSearchTotal != other.userSearchTotal) return false
        if (hasMoreUserSearch != other.hasMoreUserSearch) return false
        if (userSearchLoaded != other.userSearchLoaded) return false
        if (userSearchError != other.userSearchError) return false
        // Both paged searches are compared through ListSearchState's own equals. Whether a page
        // change there counts as a difference depends on that type's definition.
        if (publishedTaskSearch != other.publishedTaskSearch) return false
        if (receivedOrderSearch != other.receivedOrderSearch) return false
        if (announcements != other.announcements) return false
        // Set equality ignores order and holds no duplicates. Dismissing ID 5 twice leaves the
        // set, and so the state, unchanged after the first time.
        if (dismissedAnnouncementIds != other.dismissedAnnouncementIds) return false
        if (selectedTask != other.selectedTask) return false
        if (favoriteTasks != other.favoriteTasks) return false
        // The ID set is compared on its own, apart from favoriteTasks. A state with the ID 7
        // marked but the task not yet in the list differs from one where both are present.
        if (favoriteTaskIds != other.favoriteTaskIds) return false
        if (isLoadingFavorites != other.isLoadingFavorites) return false
        if (favoritesError != other.favoritesError) return false
        if (viewedUserProfile != other.viewedUserProfile) return false
        if (viewedUserTasks != other.viewedUserTasks) return false
        if (isLoadingUserProfile != other.isLoadingUserProfile) return false
        if (userProfileError != other.userProfileError) return false
        if (isTogglingFollow != other.isTogglingFollow) return false
        // relationOwnerId is an Int?, so null, meaning no owner chosen, differs from every ID,
        // including 0.
        if (relationOwnerId != other.relationOwnerId) return false
        if (relationType != other.relationType) return false
        if (relationUsers != other.relationUsers) return false
        if (relationUsersPage != other.relationUsersPage) return false
        if (relationUsersTotal != other.relationUsersTotal) return false
        if (hasMoreRelationUsers != other.hasMoreRelationUsers) return false
        if (isLoadingRelationUsers != other.isLoadingRelationUsers) return false
        if (isLoadingMoreRelationUsers != other.isLoadingMoreRelationUsers) return false
        if (relationUsersError != other.relationUsersError) return false
        if (wallet != other.wallet) return false
        if (walletError != other.walletError) return false
        if (walletTransactions != other.walletTransactions) return false
        if (walletTransactionTotal != other.walletTransactionTotal) return false
        if (isLoadingWalletTransactions != other.isLoadingWalletTransactions) return false
        if (walletTransactionsError != other.walletTransactionsError) return false
        if (withdrawRule != other.withdrawRule) return false
        if (withdrawOrders != other.withdrawOrders) return false
        if (financeError != other.financeError) return false
        if (receivedOrders != other.receivedOrders) return false
        // Per-status maps for received orders are compared as maps. A status key holding an empty
        // error string differs from that key being absent, even though both may show no error.
        if (receivedOrderBuckets != other.receivedOrderBuckets) return false
        if (receivedOrderErrors != other.receivedOrderErrors) return false
        if (receivedOrderBadgeCounts != other.receivedOrderBadgeCounts) return false
        if (receivedOrderPage != other.receivedOrderPage) return false
        if (receivedOrderTotal != other.receivedOrderTotal) return false
        if (hasMoreReceivedOrders != other.hasMoreReceivedOrders) return false
        if (claimedTaskIds != other.claimedTaskIds) return false
        if (receivedOrderStatus != other.receivedOrderStatus) return false
        // Draft text keyed by subtask ID. An entry holding "" differs from no entry, so clearing a
        // draft by writing "" and by removing the key give unequal states.
        if (subTaskDrafts != other.subTaskDrafts) return false
        // Nested comparison. Each map value is a list compared element by element in order, so
        // reordering the uploaded images of one draft makes the whole state unequal.
        if (subTaskAttachmentDrafts != other.subTaskAttachmentDrafts) return false
        if (publishedTaskTab != other.publishedTaskTab) return false
        if (publishedTasks != other.publishedTasks) return false
        if (publishedTaskBuckets != other.publishedTaskBuckets) return false
        if (publishedTaskErrors != other.publishedTaskErrors) return false
        if (publishedTaskBadgeCounts != other.publishedTaskBadgeCounts) return false
        if (publishedTaskPage != other.publishedTaskPage) return false
        if (publishedTaskTotal != other.publishedTaskTotal) return false
        if (hasMorePublishedTasks != other.hasMorePublishedTasks) return false
        if (selectedPublishedTask != other.selectedPublishedTask) return false
        if (paymentCountdown != other.paymentCountdown) return false
        if (publisherSubTaskRecords != other.publisherSubTaskRecords) return false
        if (pendingReviewSubTasks != other.pendingReviewSubTasks) return false
        if (reviewRemarks != other.reviewRemarks) return false
        // Countdowns keyed by subtask ID hold Long values. Each tick that lowers any entry, for
        // example from 30 to 29, makes a new, unequal state.
        if (reviewCountdowns != other.reviewCountdowns) return false
        if (publisherSubTaskRecordsTaskId != other.publisherSubTaskRecordsTaskId) return false
        if (publisherSubTaskRecordsStatus != other.publisherSubTaskRecordsStatus) return false
        if (createTaskForm != other.createTaskForm) return false
        if (createTaskErrors != other.createTaskErrors) return false
        if (createTaskTouched != other.createTaskTouched) return false
        if (createTaskScrollToField != other.createTaskScrollToField) return false
        if (createTaskStep != other.createTaskStep) return false
        if (editPublishedTaskId != other.editPublishedTaskId) return false
        if (editPublishedTaskForm != other.editPublishedTaskForm) return false
        if (editPublishedTaskErrors != other.editPublishedTaskErrors) return false
        if (createdTaskFeedback != other.createdTaskFeedback) return false
        if (claimedTaskFeedback != other.claimedTaskFeedback) return false
        if (rejectAppealFeedback != other.rejectAppealFeedback) return false
        if (createTaskQuote != other.createTaskQuote) return false
        if (isLoadingTasks != other.isLoadingTasks) return false
        if (isLoadingMoreTasks != other.isLoadingMoreTasks) return false
        if (isSubmittingAuth != other.isSubmittingAuth) return false
        if (isSendingSmsCode != other.isSendingSmsCode) return false
        if (isLoadingImageCaptcha != other.isLoadingImageCaptcha) return false
        if (isCreatingTask != other.isCreatingTask) return false
        if (isPayingPublisherTask != other.isPayingPublisherTask) return false
        // Only one task ID fits here. Changing it from 12 to 15, or to null, is a difference.
        // Contrast the ID sets further down, which track several tasks at once.
        if (cancellingPendingPaymentTaskId != other.cancellingPendingPaymentTaskId) return false
        if (isLoadingDetail != other.isLoadingDetail) return false
        if (isLoadingWallet != other.isLoadingWallet) return false
        if (isLoadingFinance != other.isLoadingFinance) return false
        if (isSubmittingRecharge != other.isSubmittingRecharge) return false
        if (isSubmittingWithdraw != other.isSubmittingWithdraw) return false
        if (isLoadingProfile != other.isLoadingProfile) return false
        if (isUploadingAvatar != other.isUploadingAvatar) return false
        if (isSavingProfile != other.isSavingProfile) return false
        if (isSubmittingPasswordChange != other.isSubmittingPasswordChange) return false
        if (isSendingChangeSmsCode != other.isSendingChangeSmsCode) return false
        if (isLoadingChangeImageCaptcha != other.isLoadingChangeImageCaptcha) return false
        if (isLoadingPublishedTasks != other.isLoadingPublishedTasks) return false
        if (isLoadingMorePublishedTasks != other.isLoadingMorePublishedTasks) return false
        if (isLoadingPublishedTaskDetail != other.isLoadingPublishedTaskDetail) return false
        if (isLoadingPublisherSubTaskRecords != other.isLoadingPublisherSubTaskRecords) return false
        if (isLoadingOrders != other.isLoadingOrders) return false
        if (isLoadingMoreOrders != other.isLoadingMoreOrders) return false
        if (isSubmittingSubTask != other.isSubmittingSubTask) return false
        if (isCancellingSubTask != other.isCancellingSubTask) return false
        if (isAppealingSubTask != other.isAppealingSubTask) return false
        if (isUploadingSubTaskAttachment != other.isUploadingSubTaskAttachment) return false
        // These sets hold several in-progress IDs at once. Adding one ID, such as {3} becoming {3,
        // 8}, makes the state differ, and set order plays no part.
        if (deletingPublishedTaskIds != other.deletingPublishedTaskIds) return false
        if (reviewingSubTaskIds != other.reviewingSubTaskIds) return false
        if (isLoadingCreateQuote != other.isLoadingCreateQuote) return false
        if (isUploadingTaskImage != other.isUploadingTaskImage) return false
        if (isUpdatingPublishedTask != other.isUpdatingPublishedTask) return false
        if (isLoadingTaskSearch != other.isLoadingTaskSearch) return false
        if (isLoadingMoreTaskSearch != other.isLoadingMoreTaskSearch) return false
        // The three external payment fields are compared separately. The same checkout URL paired
        // with a different task ID or recharge order ID still makes the states unequal.
        if (externalCheckoutUrl != other.externalCheckoutUrl) return false
        if (externalPaymentTaskId != other.externalPaymentTaskId) return false
        if (externalRechargeOrderId != other.externalRechargeOrderId) return false
        // Error bundles are compared with their own equals, so the field-level error rules live in
        // AuthErrors and ChangePasswordErrors rather than here.
        if (authErrors != other.authErrors) return false
        if (changePasswordErrors != other.changePasswordErrors) return false
        if (editProfileNicknameError != other.editProfileNicknameError) return false
        // The last check. A notice that differs, or a notice set against null, is the only
        // difference that reaches this line.
        if (notice != other.notice) return false

        // Reached only when all 185 properties matched. With the generated hashCode built from the
        // same properties, equal results here imply equal hash codes.
        return true
    }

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
    // True as soon as selectedTask is non-null, whatever isLoadingDetail says. It ignores
    // selectedPublishedTask, so a state with only a published-task detail loaded gives false.
    val hasAnyTaskInfo: Boolean get() = selectedTask != null
    // Only an explicit false produces the fixed network-unavailable text. Both null, meaning
    // connectivity not yet known, and true give "". A caller that shows the message only when it
    // is non-empty therefore shows nothing before the first connectivity result arrives.
    val activeNetworkMessage: String get() = if (isNetworkAvailable == false) {
        "当前网络不可用，请检查 Wi-Fi 或移动数据网络。"
    } else {
        ""
    }
}
