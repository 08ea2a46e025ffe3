package com.solrelix.app.ui

/**
 * Sealed, so a when over MainAction with no else branch must cover every case, and adding a case
 * here stops such a when compiling until it handles it.
 */
sealed interface MainAction {
    data object RefreshWallet : MainAction
    data class RechargeWallet(val amount: Double) : MainAction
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
     * Unlike the other register fields, this value may be null, so handlers must accept null.
     */
    data class RegisterAvatarChanged(val value: String?) : MainAction
    data class RegisterPasswordConfirmChanged(val value: String) : MainAction
    data class RejectSubTask(val subTaskId: Int) : MainAction
    data class RefreshExternalPaymentStatus(val taskId: Int) : MainAction
}
