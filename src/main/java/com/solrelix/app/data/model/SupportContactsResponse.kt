package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

/**
 * 联系方式列表
 */
@Serializable
data class SupportContactsResponse(
    val list: List<SupportContactData>
)
