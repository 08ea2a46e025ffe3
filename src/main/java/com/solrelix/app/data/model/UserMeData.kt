/*
 * Holds a user's profile fields and counters decoded from JSON by kotlinx.serialization, with
 * @SerialName mapping snake_case keys such as avatar_url to camelCase properties.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and nickname must be present when decoding; a missing key takes its default, so optional
 * text fields become null, counts become 0 and platformFeeRate becomes 10.0.
 */
@Serializable
data class UserMeData(
    val id: Int,
    val nickname: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val mobile: String? = null,
    val gender: Int? = null,
    val birthday: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val region: String? = null,
    val bio: String? = null,
    @SerialName("invite_code") val inviteCode: String? = null,
    @SerialName("platform_fee_rate") val platformFeeRate: Double = 10.0,
    @SerialName("invited_count") val invitedCount: Int = 0,
    @SerialName("claimed_count") val claimedCount: Int = 0,
    @SerialName("published_count") val publishedCount: Int = 0,
    @SerialName("follower_count") val followerCount: Int = 0,
    @SerialName("following_count") val followingCount: Int = 0
)
