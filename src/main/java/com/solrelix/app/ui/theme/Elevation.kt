/*
 * Three shadow elevation steps in dp, from 0 dp through 12 dp.
 */
package com.solrelix.app.ui.theme

import androidx.compose.ui.unit.dp

object Elevation {
    val flat = 0.dp
    val raised = 1.dp
    val floating = 12.dp
}
