/*
 * Holds the dock height in Compose snapshot state, so composables that read height or gap
 * recompose whenever it is reassigned.
 */
package com.solrelix.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 底部停靠栏的高度，供各界面读取以留出避让边距。
 *
 * 默认 0。
 */
object BottomDock {
    var height by mutableStateOf(0.dp)

    /** 底部停靠栏高度 + 额外的间距。 */
    fun gap(extra: Dp): Dp = height + extra
}
