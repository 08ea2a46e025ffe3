package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

/**
 * 统一 API 信封包装 ({ code, message, data })。
 */
@Serializable
data class ApiResponse<T>(
    val code: Int,
    val message: String,
    val data: T? = null
)
