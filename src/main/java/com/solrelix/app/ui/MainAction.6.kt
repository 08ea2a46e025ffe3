package com.solrelix.app.ui

// Nested action types that submit, toggle, or change values on the main screen.
sealed interface MainAction {
    /**
     * Being sealed, an exhaustive when over these actions stops compiling when a new one is added.
     * Edits carry the field text as entered, empty included.
     */
    data class AuthAccountChanged(val value: String) : MainAction
    data class AuthMobileChanged(val value: String) : MainAction
    data class AuthEmailChanged(val value: String) : MainAction
    data class AuthPasswordChanged(val value: String) : MainAction
    data class AuthConfirmPasswordChanged(val value: String) : MainAction
    data class VerificationCodeChanged(val value: String) : MainAction
    /**
     * Data objects carry no payload, so any input a submit or toggle needs must come from earlier
     * actions.
     */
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

    /**
     * Price and count stay String here, so text that is not yet a valid number can still be
     * represented.
     */
    data class PublishUnitPriceChanged(val value: String) : MainAction

    data class PublishTotalCountChanged(val value: String) : MainAction

    data object SubmitCreateTask : MainAction

    data object SubmitEditPublishedTask : MainAction

    data class ToggleFavorite(val taskId: Int) : MainAction

    data class SubmitSubTask(val subTaskId: Int) : MainAction

    /**
     * Nothing here rejects an empty list.
     */
    data class UploadSubTaskAttachments(val subTaskId: Int, val values: List<String>) : MainAction

    data class FeedbackContentChanged(val value: String) : MainAction

    data object SubmitFeedback : MainAction

    data class OrdersSearchKeywordChanged(val value: String) : MainAction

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
     * Unlike the price fields, the amount arrives already parsed as a Double.
     */
    data class WithdrawWallet(
        val amount: Double,
        val payeeAccount: String,
        val payeeName: String,
    ) : MainAction

}
