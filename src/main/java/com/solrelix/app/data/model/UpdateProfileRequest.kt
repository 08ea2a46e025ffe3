package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Profile update. A null field is left out of the JSON and keeps its stored value.
 * avatarImageId is the id of an uploaded image, which the update binds to the account.
 */
@Serializable
data class UpdateProfileRequest(
    val nickname: String? = null,
    @SerialName("avatar_image_id") val avatarImageId: Int? = null,
    val gender: Int? = null,
    val birthday: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val bio: String? = null
)
