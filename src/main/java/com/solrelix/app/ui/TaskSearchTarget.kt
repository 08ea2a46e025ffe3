/*
 * The choices for what a search looks up, each with display text.
 */
package com.solrelix.app.ui

enum class TaskSearchTarget(val label: String) {
    Tasks("任务"),
    Users("用户")
}
