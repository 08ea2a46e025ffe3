/*
 * Holds five wallet amounts as Doubles mapped to snake_case serialized keys.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes each key, so renaming a Kotlin property leaves the wire format unchanged.
 */
@Serializable
data class WalletInfo(
    @SerialName("balance_amount") val balanceAmount: Double,
    @SerialName("withdrawable_amount") val withdrawableAmount: Double,
    @SerialName("frozen_amount") val frozenAmount: Double,
    @SerialName("total_income_amount") val totalIncomeAmount: Double,
    @SerialName("total_withdraw_amount") val totalWithdrawAmount: Double,
)
