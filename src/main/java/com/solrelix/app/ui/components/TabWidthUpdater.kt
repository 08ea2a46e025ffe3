package com.solrelix.app.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Writes a tab's measured width into its [tabWidths] slot when it changed. */
internal class TabWidthUpdater(
    private val index: Int,
    private val tabWidths: SnapshotStateList<Int>,
) : (Int) -> Unit {

    override fun invoke(width: Int) {
        // Out-of-range indexes are ignored. An equal width is skipped to avoid a needless state
        // write.
        if (index <= tabWidths.lastIndex && tabWidths[index] != width) tabWidths[index] = width
    }
}
