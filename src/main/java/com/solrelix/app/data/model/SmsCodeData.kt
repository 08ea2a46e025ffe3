/*
 * Carries mobile, scene and two integer timings, decoded by kotlinx.serialization from snake_case
 * JSON keys into camelCase properties.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SmsCodeData(
    val mobile: String,
    val scene: String,
    @SerialName("expires_in")
    val expiresIn: Int,
    @SerialName("resend_after")
    val resendAfter: Int,
)
