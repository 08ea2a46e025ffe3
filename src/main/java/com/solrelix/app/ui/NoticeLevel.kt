/*
 * Lists the two levels a notice can take: banner or dialog.
 */
package com.solrelix.app.ui

enum class NoticeLevel {
    Banner,
    Dialog,
}
