/*
 * Defines the closed set of values that describe user and lifecycle events on the main screen, as
 * one sealed interface with nested subtypes that are each either a data object or a data class.
 * The data objects carry no payload and stand for bare signals such as refresh, load-more, submit
 * or clear. The data classes carry only the inputs the event needs: ids, list indices, raw text,
 * URI strings or enum choices. Because each subtype is a data object or data class, two actions
 * with equal fields compare equal and print their field values.
 */
package com.solrelix.app.ui

/**
 * Being sealed, the subtypes are fixed at compile time, so a `when` over MainAction with no else
 * branch must name every subtype, and adding a new subtype makes each such `when` fail to compile
 * until it gets a branch.
 */
sealed interface MainAction {
    /**
     * A data object is a single instance with a generated toString of its name, so equality checks
     * and logging need no fields.
     */
    data object AppResumed : MainAction
    data object CheckAppUpdate : MainAction
    data object AddEditPublishedStep : MainAction
    data object AddInstructionStep : MainAction
    /**
     * The index is a position in the step list and uris holds the picked images as strings;
     * equality compares the list element by element, so the same URIs in another order make a
     * different action.
     */
    data class AddCreateStepImages(val index: Int, val uris: List<String>) : MainAction
    data class AddEditStepImages(val index: Int, val uris: List<String>) : MainAction
    /**
     * The ImageTarget field chooses which image group receives the URIs, so a single action type
     * can serve more than one image slot.
     */
    data class AddCreateImages(val target: ImageTarget, val uris: List<String>) : MainAction
    data class AddEditImages(val target: ImageTarget, val uris: List<String>) : MainAction
    /**
     * Sub-task actions are keyed by subTaskId while whole-task actions such as
     * CancelPendingPaymentTask use taskId, and both are plain Int, so passing one where the other
     * is expected still compiles.
     */
    data class ApproveSubTask(val subTaskId: Int) : MainAction
    data class CancelSubTask(val subTaskId: Int) : MainAction
    data class CancelPendingPaymentTask(val taskId: Int) : MainAction
    /**
     * The appeal reason is a raw String with no length or blank check in the type itself.
     */
    data class AppealReject(val subTaskId: Int, val appealReason: String) : MainAction
    data class ChangeSmsCodeChanged(val value: String) : MainAction
    data class AuthModeChanged(val value: AuthMode) : MainAction
    data class ChangeNewPasswordChanged(val value: String) : MainAction
    data class ChangeNewPasswordConfirmChanged(val value: String) : MainAction
    data class ChangeImageCaptchaCodeChanged(val value: String) : MainAction
    data class ChangeOldPasswordChanged(val value: String) : MainAction

    /**
     * Deadlines travel as raw text, not a parsed date type, so any format check happens wherever
     * the value is read.
     */
    data class DescriptionChanged(val value: String) : MainAction
    data class DeadlineChanged(val value: String) : MainAction
    data class ClaimDeadlineChanged(val value: String) : MainAction
    data object EditCreateTask : MainAction
    data object CreatePendingTask : MainAction
    data object CreateTaskScrollHandled : MainAction
    /**
     * The payment method is a free String rather than an enum, so an unknown method still
     * compiles.
     */
    data class ConfirmCreateTask(val paymentMethod: String) : MainAction
    data class ClaimTask(val taskId: Int) : MainAction
    data object ClearClaimedTaskFeedback : MainAction
    data class DeletePublishedTask(val taskId: Int) : MainAction
    data class ClosePublisherTask(val taskId: Int) : MainAction
    data class ConfirmReject(val subTaskId: Int) : MainAction
    data object ClearRejectAppealFeedback : MainAction
    data object ClearNotice : MainAction
    data object ClearSearch : MainAction
    data object ClearOrdersSearch : MainAction
    data object ClearPublishedSearch : MainAction
    data class EditProfileBioChanged(val value: String) : MainAction
    data class EditProfileBirthdayChanged(val value: String) : MainAction
    data class EditProfileCityChanged(val value: String) : MainAction
    /**
     * Both the sub-task id and the attachment URL are needed to name one attachment, since a
     * sub-task can hold more than one.
     */
    data class ClearSubTaskAttachment(val subTaskId: Int, val url: String) : MainAction
    data class DismissAnnouncement(val announcementId: Int) : MainAction
    data object DismissSupportContacts : MainAction

    data object LoadMoreOrders : MainAction
    data object LoadMoreOrdersSearch : MainAction
    data object EnsureSearchLoaded : MainAction

    data object LoadFavorites : MainAction

    data class EditProfileNicknameChanged(val value: String) : MainAction
    /**
     * Gender is an Int code, unlike the String fields around it.
     */
    data class EditProfileGenderChanged(val value: Int) : MainAction

    data class EditProfileProvinceChanged(val value: String) : MainAction

    data class EditProfileDistrictChanged(val value: String) : MainAction

    data class EditPublishedTitleChanged(val value: String) : MainAction

    data class EditPublishedDescriptionChanged(val value: String) : MainAction

    data class EditPublishedRequirementChanged(val value: String) : MainAction

    data class EditPublishedClaimDeadlineChanged(val value: String) : MainAction

    data class EditPublishedDeadlineChanged(val value: String) : MainAction

    data class EditPublishedStepDescriptionChanged(val index: Int, val value: String) : MainAction

    data class FeedbackContentChanged(val value: String) : MainAction

    data class ImageCaptchaCodeChanged(val value: String) : MainAction

    /** 邀请码输入. */
    data class InvitationCodeChanged(val value: String) : MainAction

    /** 外链打开结果；[opened] 表示是否成功打开. */
    data class ExternalCheckoutOpened(val opened: Boolean) : MainAction

    /** 更新第 [index] 个步骤的说明. */
    data class InstructionStepDescriptionChanged(val index: Int, val value: String) : MainAction

    data object RefreshWallet : MainAction
    /**
     * The amount is a Double, so a decimal such as 0.1 is held as the nearest binary value.
     */
    data class RechargeWallet(val amount: Double) : MainAction
    /**
     * Checks status by recharge order id, while RefreshExternalPaymentStatus below checks by task
     * id.
     */
    data class RefreshExternalRechargeStatus(val rechargeOrderId: Int) : MainAction
    data object RefreshImageCaptcha : MainAction
    data class ReceivedOrderStatusChanged(val value: String) : MainAction
    data object RefreshTasks : MainAction
    data object RefreshPublishedTasks : MainAction
    data object RefreshTaskSearch : MainAction
    data object RefreshChangeImageCaptcha : MainAction
    data object RefreshOrders : MainAction
    data class RefundPublisherTask(val taskId: Int) : MainAction
    data class RegisterBioChanged(val value: String) : MainAction
    data class RegisterGenderChanged(val value: Int) : MainAction
    data class RegisterBirthdayChanged(val value: String) : MainAction
    data class RegisterProvinceChanged(val value: String) : MainAction
    data class RegisterCityChanged(val value: String) : MainAction
    data class RegisterDistrictChanged(val value: String) : MainAction
    /**
     * The avatar value is nullable, so null is a distinct value from any string, including an
     * empty one.
     */
    data class RegisterAvatarChanged(val value: String?) : MainAction
    data class RegisterPasswordConfirmChanged(val value: String) : MainAction
    data class RejectSubTask(val subTaskId: Int) : MainAction
    data class RefreshExternalPaymentStatus(val taskId: Int) : MainAction

    /**
     * The route is nullable, so a screen change can carry no route at all.
     */
    data class ScreenChanged(val route: String?) : MainAction
    data class SearchChanged(val value: String) : MainAction
    data class RequirementChanged(val value: String) : MainAction
    /**
     * Drafts and review remarks are keyed per sub-task, so text typed for one sub-task is tied to
     * that id.
     */
    data class SubTaskDraftChanged(val subTaskId: Int, val value: String) : MainAction
    data class ReviewRemarkChanged(val subTaskId: Int, val value: String) : MainAction
    data class ShowNotice(val value: String) : MainAction
    data object StartEditProfile : MainAction
    data object StartChangePassword : MainAction
    data object SaveProfile : MainAction
    data object SendSmsCode : MainAction
    data object SendChangeSmsCode : MainAction
    data object SignOut : MainAction
    data object StartNewCreateTask : MainAction
    data object ReuseCreatedTask : MainAction
    data class StartEditPublishedTask(val taskId: Int) : MainAction
    data class RemoveCreateImage(val target: ImageTarget, val url: String) : MainAction
    data class RemoveCreateStepImage(val index: Int, val url: String) : MainAction
    data class RemoveEditImage(val target: ImageTarget, val url: String) : MainAction
    /**
     * Index-based removals carry only a position, so the same index means a different step once
     * earlier steps are removed.
     */
    data class RemoveEditPublishedStep(val index: Int) : MainAction
    data class RemoveEditStepImage(val index: Int, val url: String) : MainAction
    data class RemoveInstructionStep(val index: Int) : MainAction

    // Nested action types that submit, toggle, or change values on the main screen.
    data class RegisterNicknameChanged(val value: String) : MainAction
    data class AuthMobileChanged(val value: String) : MainAction
    data class AuthEmailChanged(val value: String) : MainAction
    data class AuthPasswordChanged(val value: String) : MainAction
    data class AuthConfirmPasswordChanged(val value: String) : MainAction
    data class VerificationCodeChanged(val value: String) : MainAction
    data object SubmitAuth : MainAction
    data object ToggleAuthMode : MainAction
    data class PasswordOldChanged(val value: String) : MainAction
    data class PasswordNewChanged(val value: String) : MainAction
    data object SubmitPasswordChange : MainAction

    data class AcceptTask(val taskId: Int) : MainAction

    data class UploadAvatar(val value: String) : MainAction

    data class SearchKeywordChanged(val value: String) : MainAction

    data object SubmitSearch : MainAction

    data class TaskFeedSortChanged(val value: TaskSquareSort) : MainAction

    data class PublishTitleChanged(val value: String) : MainAction

    data class PublishTaskTypeChanged(val value: String) : MainAction

    data class PublishRequirementsChanged(val value: String) : MainAction

    data class PublishUnitPriceChanged(val value: String) : MainAction

    data class PublishTotalCountChanged(val value: String) : MainAction

    data object SubmitCreateTask : MainAction

    data object SubmitEditPublishedTask : MainAction

    data class ToggleFavorite(val taskId: Int) : MainAction

    data class SubmitSubTask(val subTaskId: Int) : MainAction

    /**
     * Carries a list of attachment URI strings for one sub-task; an empty list is a valid value of
     * the type.
     */
    data class UploadSubTaskAttachments(val subTaskId: Int, val values: List<String>) : MainAction

    data object SubmitFeedback : MainAction

    data class OrdersSearchChanged(val value: String) : MainAction

    data object SubmitOrdersSearch : MainAction

    data object SubmitPublishedSearch : MainAction

    data class TaskSearchTargetChanged(val value: TaskSearchTarget) : MainAction

    data class UserSearchKeywordChanged(val value: String) : MainAction

    data class TargetUserVisibleTasksSearchKeywordChanged(val value: String) : MainAction

    data class ToggleFollow(val userId: Int) : MainAction

    data class OpenTaskDetail(val taskId: Int) : MainAction

    data class TitleChanged(val value: String) : MainAction

    data class UnitPriceChanged(val value: String) : MainAction

    data class TotalCountChanged(val value: String) : MainAction

    /**
     * The two payee fields are both Strings, so swapping payeeAccount and payeeName in a
     * positional call still compiles; named arguments avoid that.
     */
    data class WithdrawWallet(
        val amount: Double,
        val payeeAccount: String,
        val payeeName: String,
    ) : MainAction
    /**
     * Carries the same taskId payload as OpenTaskDetail, but it is a separate subtype, so a `when`
     * over MainAction tells the two apart.
     */
    data class LoadTaskDetail(val taskId: Int) : MainAction

    data class LoadUserProfile(val userId: Int) : MainAction

    /**
     * The relation type enum selects which relation list is meant for the given user.
     */
    data class LoadUserRelations(val userId: Int, val type: UserRelationType) : MainAction

    data class LoadPublishedTaskDetail(val taskId: Int) : MainAction

    /**
     * The status filter is a raw String, not an enum, so any text is accepted by the type.
     */
    data class LoadPublisherSubTaskRecords(val taskId: Int, val status: String) : MainAction

    /**
     * Payment for an existing task takes a method String as ConfirmCreateTask does, but adds the
     * task id.
     */
    data class PayPublisherTask(val taskId: Int, val paymentMethod: String) : MainAction

    data class PasswordVerificationModeChanged(val value: PasswordVerificationMode) : MainAction

    data class PublishedSearchChanged(val value: String) : MainAction

    data class PublishedTabChanged(val value: String) : MainAction

    /**
     * The load-more objects carry no page number or offset, so the position to continue from is
     * not part of the action.
     */
    data object LoadMoreTasks : MainAction

    data object LoadMoreTaskSearch : MainAction

    data object LoadMorePublishedTasks : MainAction

    data object LoadMorePublishedSearch : MainAction

    data object LoadMoreUserRelations : MainAction

    data object LoadWalletTransactions : MainAction

    data object OpenSupportContacts : MainAction
}
