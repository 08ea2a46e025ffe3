/*
 * Shows the empty-state placeholder for a published-task list item, choosing its text and icon by
 * tab. The "appealed" tab gets a gavel icon and a note that appeals from claimers appear here,
 * grouped by task. Any other tab falls back to a generic empty-group message suggesting publishing
 * a task.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Assignment
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.runtime.Composable
import com.solrelix.app.ui.components.EmptyState

@Composable
internal fun LazyItemScope.PublishedTasksEmptyItem(tab: String) {
    // Only the exact string "appealed" selects the appeal message; any other value, including an
    // empty one, takes the else branch.
    if (tab == "appealed") {
        EmptyState(
            title = "暂无申诉记录",
            description = "接单方提交申诉后，会在这里按任务汇总展示。",
            icon = Icons.Rounded.Gavel,
        )
    } else {
        EmptyState(
            title = "当前分组还没有内容",
            description = "可以先去发布一个任务。",
            icon = Icons.AutoMirrored.Rounded.Assignment,
        )
    }
}
