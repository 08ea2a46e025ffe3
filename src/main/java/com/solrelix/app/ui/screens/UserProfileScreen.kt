/*
 * Renders the public profile of another user (or of oneself) from a MainUiState snapshot, followed
 * by a list of the tasks that user has published. UserProfileScreen picks one of three states: a
 * loading indicator, an error message, or a LazyColumn holding the header card and then the task
 * cards. ProfileHeaderCard combines the avatar, the name, the stat counters and the follow button,
 * and it builds on the smaller ProfileStat and FollowButton composables. Every user action goes
 * out through the callback lambdas, each given the profile id or task id, so the screen keeps no
 * state of its own and redraws whenever a new MainUiState arrives.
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.solrelix.app.data.model.TaskSummary
import com.solrelix.app.data.model.UserPublicProfile
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyOutlinedButton
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.components.LoadingFeedback
import com.solrelix.app.ui.components.absoluteMediaUrl
import com.solrelix.app.ui.components.ProfileAvatar
import com.solrelix.app.ui.theme.border
import com.solrelix.app.ui.theme.cardAlt
import com.solrelix.app.ui.theme.genderFemale
import com.solrelix.app.ui.theme.genderMale
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.priceRed
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Radius

import java.util.Locale

/**
 * Private aliases for the theme's gender colours, used only by the gender symbol beside the
 * nickname.
 */
private val PublicProfileMaleBlue = genderMale
private val PublicProfileFemalePink = genderFemale

@Composable
fun UserProfileScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onToggleFollow: (Int) -> Unit,
    onOpenFollowing: (Int) -> Unit,
    onOpenFollowers: (Int) -> Unit,
    onOpenTask: (Int) -> Unit
) {
    // Nullable: the screen can be composed before any profile has loaded, and the branches below
    // depend on that null.
    val profile = state.viewedUserProfile

    Scaffold(
        topBar = { UserProfileTopBar(onBack = onBack) },
        containerColor = surfaceMuted
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // The spinner shows only while nothing is loaded yet; during a reload with a profile
            // already present, the old profile stays on screen instead of being replaced by the
            // spinner.
            if (state.isLoadingUserProfile && profile == null) {
                LoadingFeedback(modifier = Modifier.align(Alignment.Center))
            } else if (profile == null) {
                // Reached when not loading and still no profile, so a failed load lands here; a
                // null userProfileError falls back to the fixed message.
                Text(
                    text = state.userProfileError ?: "用户主页加载失败，请返回后重试",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    color = mist,
                    style = MaterialTheme.typography.bodyLarge
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The viewed user's tasks as loaded with the profile.
                    val taskItems = state.viewedUserTasks

                    // The id-passing lambdas capture profile.id here, so ProfileHeaderCard stays
                    // unaware of ids and only calls zero-argument callbacks.
                    item {
                        ProfileHeaderCard(
                            profile = profile,
                            isTogglingFollow = state.isTogglingFollow,
                            onToggleFollow = { onToggleFollow(profile.id) },
                            onOpenFollowing = { onOpenFollowing(profile.id) },
                            onOpenFollowers = { onOpenFollowers(profile.id) }
                        )
                    }

                    // An empty item whose 8dp size adds to the list's 6dp spacedBy on both sides,
                    // giving a wider gap between the header and the first task.
                    item { Spacer(modifier = Modifier.size(8.dp)) }

                    // With no tasks, a single placeholder row takes the place of the list, so the
                    // header never sits above blank space.
                    if (taskItems.isEmpty()) {
                        item {
                            Text(
                                text = "他还没有发布过任务",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color.White)
                                    .padding(horizontal = 16.dp, vertical = 24.dp),
                                color = mist,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                    } else {
                        // Keys must be unique within the list, because Compose rejects duplicate
                        // keys, so each task id is expected to appear only once in viewedUserTasks.
                        items(taskItems, key = { it.taskId }) { task ->
                            UserTaskCard(
                                task = task,
                                onOpenTask = { onOpenTask(task.taskId) }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun UserProfileTopBar(onBack: () -> Unit) {
    BountyTopBar(
        title = "个人主页",
        onBack = onBack
    )
}

/**
 * Lays out the avatar and text block, then the stat row, then the follow button when shown, with
 * each row separated by 10dp.
 */
@Composable
private fun ProfileHeaderCard(
    profile: UserPublicProfile,
    isTogglingFollow: Boolean,
    onToggleFollow: () -> Unit,
    onOpenFollowing: () -> Unit,
    onOpenFollowers: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProfileAvatar(
                avatarUrl = profile.avatarUrl,
                nickname = profile.nickname,
                size = 60.dp
            )

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f, fill = false) lets a long nickname shrink and ellipsize without
                    // taking up the whole row, so the gender symbol after it stays visible; a
                    // blank nickname shows a fixed placeholder.
                    Text(
                        text = profile.nickname.ifBlank { "匿名用户" },
                        modifier = Modifier.weight(1f, fill = false),
                        color = ink,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    // Only codes 1 and 2 draw a symbol; any other value, such as 0, draws nothing
                    // and adds no space to the row.
                    when (profile.gender) {
                        1 -> Text("♂", color = PublicProfileMaleBlue, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        2 -> Text("♀", color = PublicProfileFemalePink, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    }
                }

                // Shown only when region is non-null and non-blank, so an empty string does not
                // leave an empty line.
                profile.region?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        color = mist,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                profile.bio?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        color = mist,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The published count gets no onClick and so stays non-interactive, while the follower
            // and following counts open their lists.
            ProfileStat(value = profile.publishedCount, label = "发布")
            ProfileStat(value = profile.followerCount, label = "粉丝", onClick = onOpenFollowers)
            ProfileStat(value = profile.followingCount, label = "关注", onClick = onOpenFollowing)
        }

        // Viewers cannot follow themselves, so the button is omitted on the user's own profile.
        // While a toggle request is in flight it stays visible but disabled, which blocks repeat
        // taps until isTogglingFollow clears.
        if (!profile.isSelf) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                FollowButton(
                    isFollowing = profile.isFollowing,
                    enabled = !isTogglingFollow,
                    onClick = onToggleFollow
                )
            }
        }
    }
}

/**
 * Modifier order matters here: clip comes before clickable so the ripple takes the rounded shape,
 * and padding comes after clickable so the padded area is also tappable. The clickable modifier is
 * added only when onClick is non-null.
 */
@Composable
private fun ProfileStat(value: Int, label: String, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .clip(Radius.xsShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 2.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = value.toString(),
            color = ink,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        // offset moves the label up 2dp when drawn without changing the Row's measured size, so
        // neighbouring stats do not shift.
        Text(
            text = label,
            modifier = Modifier.offset(y = (-2).dp),
            color = mist,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Shows an outlined "followed" button when already following and a filled "follow" button
 * otherwise; both use the same 112dp width, so switching states does not resize or move the
 * button.
 */
@Composable
private fun FollowButton(isFollowing: Boolean, enabled: Boolean, onClick: () -> Unit) {
    if (isFollowing) {
        BountyOutlinedButton(
            onClick = onClick,
            modifier = Modifier.width(112.dp),
            enabled = enabled,
            true
        ) {
            Text("已关注")
        }
    } else {
        BountyButton(
            onClick = onClick,
            modifier = Modifier.width(112.dp),
            enabled = enabled,
            true
        ) {
            Text("关注")
        }
    }
}

@Composable
private fun UserTaskCard(task: TaskSummary, onOpenTask: () -> Unit) {
    // A task counts as over when it has ended or when claiming is closed; either case swaps the
    // remaining-count text for the ended label.
    val isExpired = task.isEnded || task.isClaimClosed
    // The border is drawn after the clip and the background, on the same shape, so the outline
    // follows the rounded corners; the 10dp padding sits inside the clickable area, so the whole
    // card responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.smShape)
            .background(Color.White)
            .border(1.dp, border.copy(alpha = 0.60f), Radius.smShape)
            .clickable(onClick = onOpenTask)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The thumbnail appears only for a non-null, non-blank coverUrl, which is passed through
        // absoluteMediaUrl before loading; without it the text column starts at the card's left
        // edge.
        if (!task.coverUrl.isNullOrBlank()) {
            AsyncImage(
                model = absoluteMediaUrl(task.coverUrl),
                contentDescription = null,
                modifier = Modifier
                    .size(52.dp)
                    .clip(Radius.xsShape)
                    .background(cardAlt),
                contentScale = ContentScale.Crop
            )
        }

        // weight(1f) gives the text column all space left after the image and trailing spacer, so
        // the title ellipsizes instead of pushing them out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                text = task.title,
                color = ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Heading.cardTitle
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = task.unitPrice.toCurrency(),
                    color = priceRed,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    text = if (isExpired) "已结束" else "剩余 ${task.remainingCount} 份",
                    color = mist,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // A small trailing spacer that, together with the Row's 10dp spacing, keeps the text from
        // touching the right padding.
        Spacer(modifier = Modifier.size(2.dp))
    }
}

/**
 * Locale.US keeps the decimal separator a dot whatever the device locale; two decimals are always
 * shown, so 12.5 becomes "¥12.50" and 7.0 becomes "¥7.00".
 */
private fun Double.toCurrency(): String = String.format(Locale.US, "¥%.2f", this)
