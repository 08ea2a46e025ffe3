/*
 * Holds a container colour and a content colour as one value compared by both fields.
 */
package com.solrelix.app.ui.components

import androidx.compose.ui.graphics.Color

data class StatusToneColors(
    val container: Color,
    val content: Color,
)
