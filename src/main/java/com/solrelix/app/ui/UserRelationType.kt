/*
 * The following and follower lists, each with a route segment, a title and empty-state text.
 */
package com.solrelix.app.ui

enum class UserRelationType(
    val routeValue: String,
    val title: String,
    val emptyText: String
) {
    Following(
        routeValue = "following",
        title = "关注",
        emptyText = "还没有关注任何人"
    ),
    Followers(
        routeValue = "followers",
        title = "粉丝",
        emptyText = "还没有粉丝"
    )
}
