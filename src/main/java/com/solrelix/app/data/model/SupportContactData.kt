package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 联系方式数据
 */
@Serializable
data class SupportContactData(
    @SerialName("contact_id")
    val contactId: Int,
    val content: String
)
