package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Another user's public profile, as seen by the caller. Only id and nickname must be present;
 * counts default to 0. isFollowing says whether the caller follows this user, isSelf whether it
 * is the caller's own profile (both false for an anonymous caller).
 */
@Serializable
data class UserPublicProfile(
    val id: Int,
    val nickname: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val gender: Int? = null,
    val region: String? = null,
    val bio: String? = null,
    @SerialName("published_count") val publishedCount: Int = 0,
    @SerialName("follower_count") val followerCount: Int = 0,
    @SerialName("following_count") val followingCount: Int = 0,
    @SerialName("is_following") val isFollowing: Boolean = false,
    @SerialName("is_self") val isSelf: Boolean = false
)
