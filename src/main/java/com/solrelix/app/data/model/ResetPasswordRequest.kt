/*
 * Bundles a mobile number, verification code and new password; the last two serialize under
 * snake_case JSON keys.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val mobile: String,
    @SerialName("verification_code") val verificationCode: String,
    @SerialName("new_password") val newPassword: String
)
