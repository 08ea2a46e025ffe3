/*
 * Shows the user's favorite tasks as a scrollable list of cards, built entirely from the
 * MainUiState passed in, with no state of its own. FavoritesScreen picks one of four views from
 * the loading flag, the error and whether favoriteTasks is empty. It shows the list only when
 * there are items. Each FavoriteTaskCard passes its task id back through onOpenTask on tap and
 * through onToggleFavorite from the heart button, so the list changes only when the caller
 * supplies a new favoriteTasks.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.components.EmptyState
import com.solrelix.app.ui.components.ErrorState
import com.solrelix.app.ui.components.LoadingFeedback
import com.solrelix.app.ui.components.absoluteMediaUrl
import com.solrelix.app.ui.components.pressableCard
import com.solrelix.app.ui.theme.*
import java.util.Locale

@Composable
fun FavoritesScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onOpenTask: (Int) -> Unit,
    onToggleFavorite: (Int) -> Unit
) {
    Scaffold(
        containerColor = surfaceMuted,
        topBar = { FavoritesTopBar(onBack) }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            when {
                // The spinner appears only while the list is empty, so favorites that are already
                // loaded stay on screen during a refresh.
                state.isLoadingFavorites && state.favoriteTasks.isEmpty() -> {
                    LoadingFeedback(Modifier.align(Alignment.Center))
                }
                // An error replaces the content only when there is nothing to show; if cached
                // items exist, the list is drawn and the error is not shown here.
                state.favoritesError != null && state.favoriteTasks.isEmpty() -> {
                    ErrorState(state.favoritesError, modifier = Modifier.align(Alignment.Center))
                }
                // This branch is reached when loading is not in progress with an empty list and no
                // error is present, so an empty result shows the hint rather than a blank screen.
                state.favoriteTasks.isEmpty() -> {
                    EmptyState(
                        "还没有收藏的任务",
                        modifier = Modifier.align(Alignment.Center),
                        description = "在任务详情页点右上角的爱心就能收藏。",
                        icon = Icons.Rounded.FavoriteBorder
                    )
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
                        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)
                    ) {
                        // Keying by taskId keeps each row's identity stable when a favorite is
                        // removed. LazyColumn requires keys to be unique, so the list must not
                        // hold two tasks with the same id.
                        items(state.favoriteTasks, key = { it.taskId }) { task ->
                            FavoriteTaskCard(
                                task = task,
                                onOpenTask = { onOpenTask(task.taskId) },
                                onToggleFavorite = { onToggleFavorite(task.taskId) }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FavoritesTopBar(onBack: () -> Unit) {
    BountyTopBar(title = "我的收藏", onBack = onBack)
}

@Composable
private fun EmptyHint(text: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            modifier = Modifier.padding(24.dp),
            color = mist,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

@Composable
private fun FavoriteTaskCard(
    task: TaskSummary,
    onOpenTask: () -> Unit,
    onToggleFavorite: () -> Unit
) {
    // A task counts as ended if either flag is set. Either one swaps the remaining-count text for
    // the ended label below.
    val taskEnded = task.isEnded || task.isClaimClosed
    // Clipping comes before background and border so the white fill follows the rounded shape.
    // pressableCard comes before padding so the press area covers the whole card, padding
    // included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.smShape)
            .background(Color.White)
            .border(1.dp, border.copy(alpha = 0.6f), Radius.smShape)
            .pressableCard(onClick = onOpenTask)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null or blank cover drops the image entirely, and the weighted text column then takes
        // the freed width.
        if (!task.coverUrl.isNullOrBlank()) {
            AsyncImage(
                model = absoluteMediaUrl(task.coverUrl),
                contentDescription = null,
                modifier = Modifier
                    .size(64.dp)
                    .clip(Radius.xsShape)
                    .background(cardAlt),
                contentScale = ContentScale.Crop
            )
        }
        // weight(1f) gives the column the space left after the image and heart button, which keeps
        // the button at the right edge and lets long titles ellipsize.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = task.title,
                color = ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Heading.cardTitle
            )
            // Both empty and whitespace-only nicknames fall back to the anonymous label.
            Text(
                text = task.publisherNickname.takeIf { it.isNotBlank() } ?: "匿名发布",
                color = mist,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = task.unitPrice.toCurrency(),
                    color = priceRed,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The ended state overrides the count. For example, remainingCount 5 with
                // isClaimClosed true still shows the ended label.
                Text(
                    text = if (taskEnded) "已结束" else "剩余 ${task.remainingCount} 份",
                    color = mist,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Spacer(Modifier.size(2.dp))
        // The icon is always the filled heart because every row here is a favorite. A tap reports
        // this card's task id through the lambda built in the list.
        IconButton(onClick = onToggleFavorite, modifier = Modifier.size(Sizes.iconButton)) {
            Icon(
                Icons.Rounded.Favorite,
                contentDescription = "已收藏",
                tint = Color(0xFFE23A3A)
            )
        }
    }
}

/**
 * Locale.US forces a dot as the decimal separator whatever the device locale, so 12.5 becomes
 * "¥12.50" and 3.456 rounds to "¥3.46".
 */
private fun Double.toCurrency(): String = String.format(Locale.US, "¥%.2f", this)
