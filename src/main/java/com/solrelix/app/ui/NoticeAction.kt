/*
 * Lists the follow-up a notice can carry: none, or going to login.
 */
package com.solrelix.app.ui

enum class NoticeAction {
    None,
    GoLogin,
}
