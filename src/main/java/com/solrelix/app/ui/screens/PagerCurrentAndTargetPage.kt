/*
 * Reads the pager's current and target pages together as one pair on each call.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.pager.PagerState

private class PagerCurrentAndTargetPage(private val pagerState: PagerState) : () -> Pair<Int, Int> {
    override fun invoke(): Pair<Int, Int> = pagerState.currentPage to pagerState.targetPage
}
