package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 标签计数数据及其更新时间
 */
@Serializable
data class TabCountData(
    val count: Int = 0,
    @SerialName("updated_at")
    val updatedAt: String? = null
)
