/*
 * Names two modes of password verification: by old password or by SMS.
 */
package com.solrelix.app.ui

enum class PasswordVerificationMode {
    OldPassword,
    Sms,
}
