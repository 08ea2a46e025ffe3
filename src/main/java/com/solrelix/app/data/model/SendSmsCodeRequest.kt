/*
 * Pairs a mobile number and scene string with an image captcha id and its entered code; both
 * captcha fields serialize under snake_case keys.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendSmsCodeRequest(
    val mobile: String,
    val scene: String,
    @SerialName("image_captcha_id") val imageCaptchaId: String,
    @SerialName("image_captcha_code") val imageCaptchaCode: String
)
