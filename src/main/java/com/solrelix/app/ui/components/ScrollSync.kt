package com.solrelix.app.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Scrolls the bar so the tracked position stays centred, following every change of the
 * computed scroll target.
 */
internal suspend fun syncScrollToTarget(
    trackedPosition: () -> Float,
    density: Density,
    centerAt: (Float) -> Float,
    scrollState: ScrollState,
    jumpSpan: MutableState<Pair<Int, Int>?>,
    viewportWidth: Dp,
) {
    // The provider reads snapshot state, so a change in any state it reads emits a new target.
    // Collection runs until the caller is cancelled.
    snapshotFlow(
        ScrollTargetProvider(trackedPosition, density, centerAt, scrollState, jumpSpan, viewportWidth)
    )
        // Skips offsets equal to the previous one.
        .distinctUntilChanged()
        .collect(ScrollToCollector(scrollState))
}
