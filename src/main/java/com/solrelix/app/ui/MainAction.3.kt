package com.solrelix.app.ui

/**
 * Sealed, so a `when` over MainAction without an else must handle every action listed here, and
 * adding one breaks such matches.
 */
sealed interface MainAction {

    /**
     * Parameterless actions are data objects, so each is one instance with a readable toString.
     */
    data object LoadMoreOrders : MainAction
    data object LoadMoreOrdersSearch : MainAction
    data object EnsureSearchLoaded : MainAction

    data object LoadFavorites : MainAction

    data class EditProfileNicknameChanged(val value: String) : MainAction
    /**
     * The gender code arrives as a raw Int; nothing here checks its range.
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

}
