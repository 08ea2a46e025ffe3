/*
 * Shows a favorite toggle in a row only once task detail has loaded. A tap sends the task id to
 * the callback, and the icon reflects the current favorited flag.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.solrelix.app.data.model.TaskDetail
import com.solrelix.app.ui.theme.Sizes

@Composable
fun RowScope.TaskDetailFavoriteButton(
    detail: TaskDetail?,
    onToggleFavorite: (Int) -> Unit,
    isFavorited: Boolean,
) {
    // With a null detail nothing is drawn at all, so the button takes no room in the row until the
    // data arrives.
    detail?.let {
        IconButton(
            onClick = { onToggleFavorite(detail.taskId) },
            modifier = Modifier.size(Sizes.iconButton),
        ) {
            TaskDetailFavoriteIcon(isFavorited = isFavorited)
        }
    }
}
