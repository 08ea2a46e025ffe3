package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ==================== 提现模块 ====================
@Serializable
data class WithdrawOrderData(
    @SerialName("withdraw_order_id") val withdrawOrderId: Int,
    @SerialName("withdraw_no") val withdrawNo: String,
    val amount: Double,
    @SerialName("fee_amount") val feeAmount: Double,
    @SerialName("actual_amount") val actualAmount: Double,
    val status: String,
    @SerialName("fail_reason") val failReason: String? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("payment_batch_date") val paymentBatchDate: String? = null,
    @SerialName("finished_at") val finishedAt: String? = null,
    @SerialName("created_at") val createdAt: String,
)
