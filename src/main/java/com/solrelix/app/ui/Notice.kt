/*
 * Holds a message to show, by default a banner with no title or follow-up action.
 */
package com.solrelix.app.ui

data class Notice(
    val message: String,
    val level: NoticeLevel = NoticeLevel.Banner,
    val title: String? = null,
    val action: NoticeAction = NoticeAction.None,
)
