/*
 * Checks a new password, returning the first broken rule's message, or null when it is valid.
 */
package com.solrelix.app.ui

const val PASSWORD_MIN_LENGTH = 8
const val PASSWORD_MAX_LENGTH = 16

fun passwordValidationMessage(password: String): String? {
    if (password.length !in PASSWORD_MIN_LENGTH..PASSWORD_MAX_LENGTH) return "密码长度必须为 8-16 位"
    // For example, "12345678" passes the length check but has no letter, so it fails here.
    if (password.none { it.isLetter() } || password.none { it.isDigit() }) return "密码必须同时包含字母和数字"
    return null
}

fun isValidNewPassword(password: String): Boolean = passwordValidationMessage(password) == null
