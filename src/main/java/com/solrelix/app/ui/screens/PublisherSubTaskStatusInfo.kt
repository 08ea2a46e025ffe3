/*
 * Holds a title, short label, description, count and colour as one value.
 */
package com.solrelix.app.ui.screens

import androidx.compose.ui.graphics.Color

internal data class PublisherSubTaskStatusInfo(
    val title: String,
    val shortLabel: String,
    val description: String,
    val count: Int,
    val color: Color,
)
