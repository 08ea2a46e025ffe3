package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Password sign-in; both keys keep their property names.
 */
@Serializable
data class LoginRequest(
    val mobile: String,
    val password: String
)
