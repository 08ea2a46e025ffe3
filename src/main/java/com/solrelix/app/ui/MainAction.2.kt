package com.solrelix.app.ui

/**
 * Sealed, so a `when` over MainAction without an else branch must list every case, and adding an
 * action makes such matches fail to compile until they handle it.
 */
sealed interface MainAction {
    data class DescriptionChanged(val value: String) : MainAction
    /**
     * Deadlines arrive as raw text; nothing in this type parses or validates them.
     */
    data class DeadlineChanged(val value: String) : MainAction
    data class ClaimDeadlineChanged(val value: String) : MainAction
    data object EditCreateTask : MainAction
    data object CreatePendingTask : MainAction
    data object CreateTaskScrollHandled : MainAction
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
    data class ClearSubTaskAttachment(val subTaskId: Int, val url: String) : MainAction
    data class DismissAnnouncement(val announcementId: Int) : MainAction
    data object DismissSupportContacts : MainAction
}
