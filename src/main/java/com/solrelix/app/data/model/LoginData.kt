package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The session a sign-in returns. The Authorization header is "$tokenType $accessToken"; user
 * names the signed-in account. Every key is required.
 */
@Serializable
data class LoginData(
    @SerialName("access_token") val accessToken: String,
    @SerialName("token_type") val tokenType: String,
    val user: UserProfile
)
