/*
 * Serializable pair of mobile and code, with the code written under the JSON key
 * verification_code.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SmsLoginRequest(
    val mobile: String,
    @SerialName("verification_code")
    val verificationCode: String,
)
