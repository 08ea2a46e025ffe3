package com.solrelix.app.ui.components

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.filter

/**
 * Whenever the pager stops scrolling between two pages (its offset fraction is not zero), it is
 * animated onto its current page, so a pager is never left half-way.
 */
@Composable
fun SettlePagerWhenIdle(pagerState: PagerState) {
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.isScrollInProgress }
            .filter { inProgress -> !inProgress }
            .collect {
                if (pagerState.currentPageOffsetFraction != 0f) {
                    pagerState.animateScrollToPage(pagerState.currentPage)
                }
            }
    }
}
