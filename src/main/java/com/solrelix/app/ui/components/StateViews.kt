package com.solrelix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.danger
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.textSecondary
import com.solrelix.app.ui.theme.textTertiary

/**
 * A spinner with an optional line of text under it, centred in its own bounds; the caller places
 * it (e.g. Modifier.align(Alignment.Center) inside a Box).
 */
@Composable
fun LoadingFeedback(
    modifier: Modifier = Modifier,
    label: String? = null,
) {
    Column(
        modifier = modifier.padding(Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = brandPrimary,
            strokeWidth = 2.5.dp,
        )
        if (label != null) {
            Text(
                text = label,
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The placeholder for a list with nothing in it: an optional icon, the title, and an optional
 * description under it, all centred.
 */
@Composable
fun EmptyState(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    icon: ImageVector? = null,
) {
    Column(
        modifier = modifier.padding(horizontal = Spacing.xxl, vertical = Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = textTertiary,
            )
        }
        Text(
            text = title,
            color = textPrimary,
            style = Heading.section,
            textAlign = TextAlign.Center,
        )
        if (description != null) {
            Text(
                text = description,
                color = textTertiary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Shows a load error message with an error icon, centred. It offers no retry of its own.
 */
@Composable
fun ErrorState(
    message: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = Spacing.xxl, vertical = Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Icon(
            imageVector = Icons.Rounded.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = danger,
        )
        Text(
            text = message,
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A small centred spinner, the last row of a list while its next page loads.
 */
@Composable
fun ListLoadingFooter(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(Spacing.md),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = brandPrimary,
            strokeWidth = 2.dp,
        )
    }
}

/**
 * The last row of a paged list. Being composed means it has scrolled into view, so while more
 * pages exist and nothing is loading or failed it asks for the next page once per loaded count.
 * It shows a spinner while loading; after a failure the error and a "重试" link that calls
 * onLoadMore again; while more pages remain a "加载更多" link with the loaded/total count; and
 * emptyHint once everything is loaded. Nothing is shown for an empty list.
 */
@Composable
fun LoadMoreFooter(
    total: Int,
    loadedCount: Int,
    hasMore: Boolean,
    isLoading: Boolean,
    error: String?,
    emptyHint: String,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val currentOnLoadMore = rememberUpdatedState(onLoadMore)
    LaunchedEffect(loadedCount, hasMore, isLoading, error) {
        if (hasMore && !isLoading && error == null) currentOnLoadMore.value()
    }
    if (isLoading) {
        ListLoadingFooter(modifier)
        return
    }
    if (loadedCount == 0) return
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        when {
            error != null -> {
                Text(
                    text = error,
                    color = danger,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
                BountyTextButton(onClick = onLoadMore) { Text("重试") }
            }
            hasMore -> BountyTextButton(onClick = onLoadMore) { Text("加载更多（$loadedCount/$total）") }
            else -> Text(
                text = emptyHint,
                color = textTertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
