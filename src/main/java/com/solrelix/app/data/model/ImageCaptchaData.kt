package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An image captcha: captchaId is sent back with the typed code, imageBase64 is the picture as
 * raw base64 (no "data:" prefix). Both keys are required.
 */
@Serializable
data class ImageCaptchaData(
    @SerialName("captcha_id") val captchaId: String,
    @SerialName("image_base64") val imageBase64: String
)
