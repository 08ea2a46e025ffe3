/*
 * Holds an optional error string per password-change input; null marks no error.
 */
package com.solrelix.app.ui

data class ChangePasswordErrors(
    val oldPassword: String? = null,
    val newPassword: String? = null,
    val newPasswordConfirm: String? = null,
    val smsCode: String? = null,
    val imageCaptcha: String? = null,
)
