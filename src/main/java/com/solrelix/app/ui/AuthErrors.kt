/*
 * Holds an optional message for each of five inputs; null means none.
 */
package com.solrelix.app.ui

data class AuthErrors(
    val mobile: String? = null,
    val password: String? = null,
    val passwordConfirm: String? = null,
    val verificationCode: String? = null,
    val imageCaptcha: String? = null
)
