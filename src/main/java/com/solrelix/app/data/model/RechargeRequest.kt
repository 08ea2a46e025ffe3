package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Wallet recharge of amount yuan; the key is the property name.
 */
@Serializable
data class RechargeRequest(
    val amount: Double
)
