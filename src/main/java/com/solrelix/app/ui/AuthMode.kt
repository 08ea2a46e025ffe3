/*
 * Lists the three modes Login, SmsLogin and Register.
 */
package com.solrelix.app.ui

enum class AuthMode {
    Login,
    SmsLogin,
    Register
}
