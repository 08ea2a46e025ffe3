package com.solrelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.solrelix.app.data.model.UserPublicProfile
import com.solrelix.app.ui.MainUiState

private class UserProfileListContent(
    private val state: MainUiState,
    private val profile: UserPublicProfile,
    private val onToggleFollow: (Int) -> Unit,
    private val onOpenFollowing: (Int) -> Unit,
    private val onOpenFollowers: (Int) -> Unit,
    private val onOpenTask: (Int) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item {
            UserProfileHeader(profile, state, onToggleFollow, onOpenFollowing, onOpenFollowers)
        }
        scope.item { ScreenHeader("Публикации") }
        // An empty list shows a placeholder panel.
        if (state.viewedUserTasks.isEmpty()) {
            scope.item { StatePanel("Здесь появятся публикации пользователя") }
        } else {
            // Read the list once so the count, keys and items all index the same list.
            val tasks = state.viewedUserTasks
            // Keys are task ids, so ids must be unique within the list; Compose rejects duplicate
            // keys.
            scope.items(
                count = tasks.size,
                key = { index -> tasks[index].id },
            ) { index ->
                TaskItem(tasks[index], onOpenTask)
            }
        }
    }
}
