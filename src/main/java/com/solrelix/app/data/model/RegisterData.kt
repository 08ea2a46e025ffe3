package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 注册数据
 */
@Serializable
data class RegisterData(
    @SerialName("user_id") val userId: Int,
    @SerialName("invite_code") val inviteCode: String
)
