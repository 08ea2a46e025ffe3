package com.solrelix.app.ui

/**
 * Sealed, so every exhaustive when over MainAction stops compiling until a new variant is handled
 * there.
 */
sealed interface MainAction {
    /**
     * The route is nullable, so handlers must cope with a screen change that names no route.
     */
    data class ScreenChanged(val route: String?) : MainAction
    data class SearchChanged(val value: String) : MainAction
    data class RequirementChanged(val value: String) : MainAction
    data class SubTaskDraftChanged(val subTaskId: Int, val value: String) : MainAction
    data class ReviewRemarkChanged(val subTaskId: Int, val value: String) : MainAction
    data class ShowNotice(val value: String) : MainAction
    /**
     * Objects carry no payload, so any two sends of one are equal.
     */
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
    data class RemoveEditPublishedStep(val index: Int) : MainAction
    data class RemoveEditStepImage(val index: Int, val url: String) : MainAction
    data class RemoveInstructionStep(val index: Int) : MainAction
}
