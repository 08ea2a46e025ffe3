package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 提现申请请求体。
 *
 * JSON 字段：amount, channel, payee_account, payee_name
 */
@Serializable
data class WithdrawRequest(
    val amount: Double,
    val channel: String,
    @SerialName("payee_account") val payeeAccount: String,
    @SerialName("payee_name") val payeeName: String
)
