package com.solrelix.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.math.roundToInt

/** Tracks field offsets and the viewport top to compute the scroll position that brings a field into view. */
internal class FormFieldAnchors {
    val offsets: SnapshotStateMap<String, Float> = mutableStateMapOf<String, Float>()
    var viewportTop by mutableStateOf(0f)

    /**
     * Returns null when the field has no recorded offset. With the field at 900, viewport top 100,
     * scroll 50 and gap 16, the result is 834. Negative results clamp to 0.
     */
    fun scrollTargetFor(field: String, currentScroll: Int, gap: Float): Int? {
        val fieldTop = offsets[field] ?: return null
        val relative = fieldTop - viewportTop
        return (currentScroll + relative - gap)
            .roundToInt()
            .coerceAtLeast(0)
    }
}
