package com.solrelix.app.ui

/**
 * Sealed, so every exhaustive when over MainAction stops compiling until a newly added action is
 * handled there.
 */
sealed interface MainAction {
    /**
     * Payload-free actions are data objects: a single instance each, equal only to itself, and
     * printed by its name.
     */
    data object AppResumed : MainAction
    data object CheckAppUpdate : MainAction
    data object AddEditPublishedStep : MainAction
    data object AddInstructionStep : MainAction
    data class AddCreateStepImages(val index: Int, val uris: List<String>) : MainAction
    data class AddEditStepImages(val index: Int, val uris: List<String>) : MainAction
    data class AddCreateImages(val target: ImageTarget, val uris: List<String>) : MainAction
    data class AddEditImages(val target: ImageTarget, val uris: List<String>) : MainAction
    data class ApproveSubTask(val subTaskId: Int) : MainAction
    data class CancelSubTask(val subTaskId: Int) : MainAction
    data class CancelPendingPaymentTask(val taskId: Int) : MainAction
    data class AppealReject(val subTaskId: Int, val appealReason: String) : MainAction
    data class ChangeSmsCodeChanged(val value: String) : MainAction
    data class AuthModeChanged(val value: AuthMode) : MainAction
    data class ChangeNewPasswordChanged(val value: String) : MainAction
    data class ChangeNewPasswordConfirmChanged(val value: String) : MainAction
    data class ChangeImageCaptchaCodeChanged(val value: String) : MainAction
    data class ChangeOldPasswordChanged(val value: String) : MainAction
}
