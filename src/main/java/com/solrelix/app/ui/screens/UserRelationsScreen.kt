/*
 * Shows a list of users for the relation type held in MainUiState, built only from that state and
 * from callbacks passed in, with no local state. UserRelationsScreen chooses between a full-screen
 * loading, error, empty or list view. Each list row comes from RelationUserRow, which hands its
 * trailing action to FollowActionButton. User ids leave through onOpenUser and onToggleFollow, and
 * more pages are requested through the footer's onLoadMore. A single isTogglingFollow flag
 * disables the follow button on every row at once.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solrelix.app.data.model.UserPublicProfile
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.UserRelationType
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyOutlinedButton
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.components.EmptyState
import com.solrelix.app.ui.components.ErrorState
import com.solrelix.app.ui.components.LoadingFeedback
import com.solrelix.app.ui.components.LoadMoreFooter
import com.solrelix.app.ui.components.ProfileAvatar
import com.solrelix.app.ui.components.pressableCard
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.border
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist

/** 关注 / 粉丝列表视图。 */
@Composable
fun UserRelationsScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onOpenUser: (Int) -> Unit,
    onToggleFollow: (Int) -> Unit,
    onLoadMore: () -> Unit,
) {
    // The top bar adds the total only when it is positive: a total of 12 shows as the title, a
    // space and 12, while a total of 0 shows the title alone.
    val title = state.relationType.title
    Scaffold(
        topBar = {
            UserRelationsTopBar(
                if (state.relationUsersTotal > 0) "$title ${state.relationUsersTotal}" else title,
                onBack,
            )
        },
        containerColor = surfaceMuted,
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Branch order matters: full-screen loading and error appear only while no rows are
            // loaded. Once rows exist, loading and error move into the footer, so an error with 20
            // rows loaded still shows the list and passes the error to LoadMoreFooter.
            when {
                state.isLoadingRelationUsers && state.relationUsers.isEmpty() -> LoadingFeedback(Modifier.align(Alignment.Center))
                state.relationUsersError != null && state.relationUsers.isEmpty() -> ErrorState(state.relationUsersError, Modifier.align(Alignment.Center))
                // This branch is reached when the list is empty and neither loading nor an error
                // is set, so the empty text follows the current relation type.
                state.relationUsers.isEmpty() -> EmptyState(
                    title = state.relationType.emptyText,
                    modifier = Modifier.align(Alignment.Center),
                    icon = Icons.Rounded.PersonOutline,
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The item key joins the relation type name and the user id, so a user with id
                    // 7 gets a different key in each relation type.
                    items(state.relationUsers, key = { "${state.relationType.name}-${it.id}" }) { user ->
                        RelationUserRow(
                            user = user,
                            relationType = state.relationType,
                            isTogglingFollow = state.isTogglingFollow,
                            onOpenUser = { onOpenUser(user.id) },
                            onToggleFollow = { onToggleFollow(user.id) },
                        )
                    }
                    // The footer is always the last item. Inside this branch the list is
                    // non-empty, so its isLoading value equals isLoadingRelationUsers.
                    item {
                        LoadMoreFooter(
                            total = state.relationUsersTotal,
                            loadedCount = state.relationUsers.size,
                            hasMore = state.hasMoreRelationUsers,
                            isLoading = state.isLoadingRelationUsers && state.relationUsers.isNotEmpty(),
                            error = state.relationUsersError,
                            emptyHint = "暂无更多呢。",
                            onLoadMore = onLoadMore,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Passes the already formatted title and the back callback straight to BountyTopBar.
 */
@Composable
private fun UserRelationsTopBar(
    title: String,
    onBack: () -> Unit,
) {
    BountyTopBar(
        title = title,
        onBack = onBack,
    )
}

@Composable
private fun RelationUserRow(
    user: UserPublicProfile,
    relationType: UserRelationType,
    isTogglingFollow: Boolean,
    onOpenUser: () -> Unit,
    onToggleFollow: () -> Unit,
) {
    // The row clips, paints and draws its border with the same small shape, so all three line up.
    // Padding comes last, so it sits inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.smShape)
            .background(Color.White)
            .border(1.dp, border.copy(alpha = 0.6f), Radius.smShape)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar and the text column both call onOpenUser, so either one opens the profile.
        ProfileAvatar(
            avatarUrl = user.avatarUrl,
            nickname = user.nickname,
            size = 50.dp,
            modifier = Modifier.pressableCard(onClick = onOpenUser),
        )
        // weight(1f) gives the column all leftover width, which keeps the action button at the
        // end. Clipping before clickable keeps the press feedback within the rounded shape.
        Column(
            modifier = Modifier
                .weight(1f)
                .clip(Radius.xsShape)
                .clickable(onClick = onOpenUser)
                .padding(vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank nickname falls back to a fixed anonymous label.
            Text(
                user.nickname.ifBlank { "匿名用户" },
                style = MaterialTheme.typography.titleMedium,
                color = ink,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Region and bio are kept only when non-null and non-blank, then joined with " · ".
            // Region "A" with a blank bio gives "A". If both are dropped, the empty result
            // triggers the fallback below.
            val subtitle = listOfNotNull(user.region?.takeIf { it.isNotBlank() }, user.bio?.takeIf { it.isNotBlank() })
                .joinToString(" · ")
                .ifBlank {
                    // Any relation type other than Followers uses the "people you follow" text.
                    if (relationType == UserRelationType.Followers) "你的粉丝" else "你关注的人"
                }
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = mist,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(2.dp))
        // The button is disabled while any follow toggle is in progress, not only this row's
        // toggle.
        FollowActionButton(
            user = user,
            enabled = !isTogglingFollow,
            onClick = onToggleFollow,
        )
    }
}

@Composable
private fun FollowActionButton(
    user: UserPublicProfile,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // isSelf is checked first, so the user's own entry shows a plain label and never a follow
    // button, even when isFollowing is set.
    when {
        user.isSelf -> Text(
            "本人",
            style = MaterialTheme.typography.bodySmall,
            color = mist,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
        // Both button branches call the same onClick; only the style and label show whether the
        // user is already followed.
        user.isFollowing -> BountyOutlinedButton(
            onClick = onClick,
            modifier = Modifier,
            enabled = enabled,
            true,
        ) {
            Text("已关注")
        }
        else -> BountyButton(
            onClick = onClick,
            modifier = Modifier,
            enabled = enabled,
            true,
        ) {
            Text("关注")
        }
    }
}
