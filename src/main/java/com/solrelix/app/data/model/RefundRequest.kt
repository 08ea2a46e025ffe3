package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 退款请求体
 */
@Serializable
data class RefundRequest(
    @SerialName("refund_type") val refundType: String,
    @SerialName("refund_reason") val refundReason: String
)
