/*
 * Sort orders for the task list, each pairing a snake_case sort key with display text.
 */
package com.solrelix.app.ui

/**
 * Each entry keeps its request key separate from its shown label.
 */
enum class TaskSquareSort(val apiValue: String, val label: String) {
    Weight(
        apiValue = "weight",
        label = "推荐"
    ),
    CreatedAt(
        apiValue = "created_at",
        label = "最近发布"
    ),
    Price(
        apiValue = "price",
        label = "价格最高"
    ),
    ViewCount(
        apiValue = "view_count",
        label = "浏览最多"
    ),
    RemainingCount(
        apiValue = "remaining_count",
        label = "剩余名额"
    )
}
