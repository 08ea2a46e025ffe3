package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A recharge order. rechargeOrderId is the id polled for its status; checkoutUrl is the page the
 * payer opens in the browser. status is "pending_payment" until paid ("paid"), or "failed" /
 * "closed". checkoutUrl and paidAt may be absent.
 */
@Serializable
data class RechargeOrderData(
    @SerialName("recharge_order_id") val rechargeOrderId: Int,
    val amount: Double,
    val status: String,
    @SerialName("checkout_url") val checkoutUrl: String? = null,
    @SerialName("paid_at") val paidAt: String? = null
)
