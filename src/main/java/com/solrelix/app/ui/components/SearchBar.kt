/*
 * Builds the search UI pieces: an icon button that opens search, a header that pairs a back button
 * with a pill-shaped search field and an optional tab slot, an empty-state chooser, and an effect
 * that asks for more results near the end of a list. The header passes its keyword and callbacks
 * straight into the search bar, so the caller owns the keyword state and gets every edit, submit
 * and clear back through those callbacks. Both ways of submitting clear focus first and then call
 * onSubmit. The load-more effect restarts whenever the list state, item count, paging flag or busy
 * flag changes.
 */
package com.solrelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Sizes
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.dividerLine
import com.solrelix.app.ui.theme.surfaceBase
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.textTertiary

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Default height for BountySearchBar when the caller passes none.
 */
val SearchBarHeight = 40.dp

@Composable
fun SearchIconButton(
    onOpenSearch: () -> Unit,
    contentDescription: String = "搜索",
    modifier: Modifier = Modifier,
) {
    // The vertical offset lines the button up with the text tabs, using StatusTextTabsMetrics for
    // the icon-button size. The clip is applied before pressableControl, so that modifier works
    // inside the pill shape.
    Box(
        modifier = modifier
            .offset(y = StatusTextTabsMetrics.offsetToAlignWithText(Sizes.iconButton))
            .size(Sizes.iconButton)
            .clip(Radius.pillShape)
            .pressableControl(onClick = onOpenSearch),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = contentDescription,
            modifier = Modifier.size(22.dp),
            tint = brandPrimary,
        )
    }
}

@Composable
fun SearchScreenHeader(
    keyword: String,
    placeholder: String,
    onBack: () -> Unit,
    onKeywordChanged: (String) -> Unit,
    onSubmit: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    tabs: @Composable ColumnScope.() -> Unit = {},
) {
    // The background comes before statusBarsPadding, so the muted colour also fills the area
    // behind the status bar while the row itself sits below it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(surfaceMuted)
            .statusBarsPadding()
            .padding(top = 6.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(Sizes.iconButton),
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = "返回",
                )
            }
            // The weight gives the bar all the width left after the back button and the 4dp gap.
            BountySearchBar(
                keyword = keyword,
                placeholder = placeholder,
                onKeywordChanged = onKeywordChanged,
                onSubmit = onSubmit,
                onClear = onClear,
                modifier = Modifier.weight(1f),
            )
        }
        // Tabs are drawn below the search row inside the same column, so they share its
        // background. The default empty lambda draws nothing.
        tabs()
    }
}

@Composable
fun BountySearchBar(
    keyword: String,
    placeholder: String,
    onKeywordChanged: (String) -> Unit,
    onSubmit: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = SearchBarHeight,
) {
    val focusManager = LocalFocusManager.current
    // Both the keyboard Search action and the trailing label use this lambda, so both submit paths
    // behave the same. Focus is cleared before onSubmit runs.
    val requestSubmit = {
        focusManager.clearFocus()
        onSubmit()
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(Radius.pillShape)
            .background(surfaceBase)
            .border(1.dp, dividerLine, Radius.pillShape)
            .padding(start = 12.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = textTertiary,
        )
        // The field is controlled and only ever shows keyword. If onKeywordChanged does not update
        // the caller's state, typing has no visible effect.
        BasicTextField(
            value = keyword,
            onValueChange = onKeywordChanged,
            modifier = Modifier.weight(1f),
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = textPrimary),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { requestSubmit() }),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The check uses isBlank, so text made only of spaces still shows the
                    // placeholder under the typed spaces.
                    if (keyword.isBlank()) {
                        Text(
                            placeholder,
                            style = MaterialTheme.typography.bodyMedium,
                            color = textTertiary.copy(alpha = 0.72f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The inner field is drawn after the placeholder, so the cursor and typed text
                    // stay on top of it.
                    innerTextField()
                }
            },
        )
        // The clear icon appears only for non-blank text. Resetting the keyword is left to
        // onClear, and focus is not touched here.
        if (keyword.isNotBlank()) {
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = "清空",
                modifier = Modifier
                    .size(18.dp)
                    .clickable(onClick = onClear),
                tint = textTertiary,
            )
        }
        // This label submits even when the keyword is blank. Any check for empty input is up to
        // onSubmit.
        Text(
            text = "搜索",
            style = MaterialTheme.typography.labelLarge,
            color = brandPrimary,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(Radius.pillShape)
                .clickable(onClick = requestSubmit)
                .padding(horizontal = 6.dp, vertical = 4.dp),
        )
    }
}

@Composable
fun SearchResultsEmptyState(
    keyword: String,
    promptTitle: String,
    promptDescription: String,
) {
    // A blank or whitespace-only keyword shows the caller's prompt. Any other keyword means the
    // search found nothing, so a fixed no-match message is shown instead.
    if (keyword.isBlank()) {
        EmptyState(
            title = promptTitle,
            description = promptDescription,
            icon = Icons.Rounded.Search,
        )
    } else {
        EmptyState(
            title = "没有找到匹配的记录",
            description = "换个关键词试试。",
            icon = Icons.Rounded.SearchOff,
        )
    }
}

@Composable
fun SearchResultsLoadMoreEffect(
    listState: LazyListState,
    itemCount: Int,
    hasMore: Boolean,
    isBusy: Boolean,
    onLoadMore: () -> Unit,
) {
    // Holding the callback this way lets the running effect call the newest onLoadMore without
    // restarting when only the lambda changes.
    val currentOnLoadMore = rememberUpdatedState(onLoadMore)
    LaunchedEffect(listState, itemCount, hasMore, isBusy) {
        // With no further pages, or a load already running, the effect ends without watching the
        // scroll. It starts again when either flag changes.
        if (!hasMore || isBusy) {
            return@LaunchedEffect
        }
        // Request more items once the last visible item is within the final three.
        snapshotFlow {
            val layout = listState.layoutInfo
            // When nothing is visible the index becomes -1. With zero items, the totalItemsCount >
            // 0 check then blocks the load.
            val lastVisibleIndex = layout.visibleItemsInfo.maxOfOrNull { it.index } ?: -1
            lastVisibleIndex to layout.totalItemsCount
        }
            .distinctUntilChanged()
            .collect { (lastVisibleIndex, totalItemsCount) ->
                if (
                    totalItemsCount > 0 &&
                    lastVisibleIndex >= totalItemsCount - 3
                ) {
                    // For example, with 20 items the threshold is 17, so a last visible index of
                    // 17, 18 or 19 triggers a load. Because of distinctUntilChanged, each new
                    // (index, total) pair inside that range calls onLoadMore again until isBusy,
                    // hasMore or itemCount changes and restarts the effect.
                    currentOnLoadMore.value()
                }
            }
    }
}
