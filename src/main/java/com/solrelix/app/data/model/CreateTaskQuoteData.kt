/*
 * Carries a task price quote (task amount, platform fee, total and payment methods) that
 * kotlinx.serialization maps to and from snake_case JSON keys.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If available_payment_methods is missing from the input, decoding uses a one-item list holding
 * "wallet_balance".
 */
@Serializable
data class CreateTaskQuoteData(
    @SerialName("task_amount") val taskAmount: Double,
    @SerialName("platform_fee_amount") val platformFeeAmount: Double,
    @SerialName("total_amount") val totalAmount: Double,
    @SerialName("payment_method") val paymentMethod: String,
    @SerialName("available_payment_methods") val availablePaymentMethods: List<String> = listOf("wallet_balance")
)
