/*
 * Holds one labelled, coloured count; statusKey may be null.
 */
package com.solrelix.app.ui.screens

import androidx.compose.ui.graphics.Color

internal data class ProgressSegment(
    val label: String,
    val statusKey: String?,
    val count: Int,
    val color: Color,
)
