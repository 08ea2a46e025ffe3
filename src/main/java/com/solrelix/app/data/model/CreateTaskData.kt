/*
 * Carries task and order identifiers, the three amounts, order status and payment details, mapped
 * from snake_case JSON keys by kotlinx.serialization.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be missing from the JSON: payment method falls back to "wallet_balance",
 * available methods to a one-item list of it, and nullable fields to null. Ids, order number,
 * amounts and status have no defaults, so decoding fails if any is missing.
 */
@Serializable
data class CreateTaskData(
    @SerialName("task_id") val taskId: Int,
    @SerialName("task_no") val taskNo: String? = null,
    @SerialName("order_id") val orderId: Int,
    @SerialName("order_no") val orderNo: String,
    @SerialName("task_amount") val taskAmount: Double,
    @SerialName("platform_fee_amount") val platformFeeAmount: Double,
    @SerialName("total_amount") val totalAmount: Double,
    @SerialName("order_status") val orderStatus: String,
    @SerialName("payment_method") val paymentMethod: String = "wallet_balance",
    @SerialName("available_payment_methods") val availablePaymentMethods: List<String> = listOf("wallet_balance"),
    @SerialName("payment_expire_at") val paymentExpireAt: String? = null,
    @SerialName("payment_remaining_seconds") val paymentRemainingSeconds: Long? = null,
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("checkout_url") val checkoutUrl: String? = null
)
