/*
 * Holds a user's integer id and nickname as one serializable value.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Generated serializer uses the property names as field names.
 */
@Serializable
data class UserProfile(
    val id: Int,
    val nickname: String
)
