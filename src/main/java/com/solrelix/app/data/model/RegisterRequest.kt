package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Registration by SMS code. mobile, password and verificationCode are required; the profile
 * fields are optional and a null one is left out of the JSON. gender is 0 unset, 1 male,
 * 2 female.
 */
@Serializable
data class RegisterRequest(
    val mobile: String,
    val password: String,
    @SerialName("verification_code") val verificationCode: String,
    val nickname: String? = null,
    @SerialName("invite_code") val inviteCode: String? = null,
    val gender: Int? = null,
    val birthday: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val bio: String? = null
)
