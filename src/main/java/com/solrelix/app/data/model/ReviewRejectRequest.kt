/*
 * Wraps one rejection remark, serialized under the JSON key review_remark.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReviewRejectRequest(
    @SerialName("review_remark") val reviewRemark: String
)
