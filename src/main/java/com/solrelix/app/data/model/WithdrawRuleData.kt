/*
 * Describes one withdrawal rule decoded from snake_case JSON keys.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only maxAmount has a default, so it alone may be absent from the JSON; a missing other key makes
 * decoding fail.
 */
@Serializable
data class WithdrawRuleData(
    @SerialName("rule_id") val ruleId: Int,
    @SerialName("rule_name") val ruleName: String,
    @SerialName("min_amount") val minAmount: Double,
    @SerialName("max_amount") val maxAmount: Double? = null,
    @SerialName("daily_limit_count") val dailyLimitCount: Int,
    @SerialName("monthly_free_count") val monthlyFreeCount: Int,
    @SerialName("fee_mode") val feeMode: String,
    @SerialName("fee_value") val feeValue: Double
)
