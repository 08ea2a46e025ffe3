package com.solrelix.app.ui.components

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector

/** Scrolls the bar to each emitted offset. */
internal class ScrollToCollector(
    private val scrollState: ScrollState,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // Jumps straight to the offset, with no animation of its own.
        scrollState.scrollTo(value)
    }
}
