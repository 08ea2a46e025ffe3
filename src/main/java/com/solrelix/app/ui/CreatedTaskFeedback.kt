/*
 * Immutable record of a newly created task and its order, holding the amounts, the payment state
 * and a snapshot of the submitted form.
 */
package com.solrelix.app.ui

/**
 * Unless given, wallet_balance is the payment method and the only available one, while expiry,
 * remaining seconds, paid time and checkout URL stay null.
 */
data class CreatedTaskFeedback(
    val taskId: Int,
    val taskNo: String,
    val orderId: Int,
    val orderNo: String,
    val taskAmount: Double,
    val platformFeeAmount: Double,
    val totalAmount: Double,
    val orderStatus: String,
    val paymentMethod: String = "wallet_balance",
    val availablePaymentMethods: List<String> = listOf("wallet_balance"),
    val paymentExpireAt: String? = null,
    val paymentRemainingSeconds: Long? = null,
    val paidAt: String? = null,
    val checkoutUrl: String? = null,
    val snapshot: CreateTaskForm
)
