package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 申诉请求 */
@Serializable
data class AppealSubTaskRequest(
    @SerialName("appeal_reason") val appealReason: String
)
