/*
 * Serializable pairing of public user profiles with a separately stored integer total.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserRelationListResponse(
    val list: List<UserPublicProfile>,
    val total: Int,
)
