/*
 * Spacing scale in dp, mostly multiples of 4. Screen and card padding both equal lg at 16 dp, and
 * listGap equals md.
 */
package com.solrelix.app.ui.theme

import androidx.compose.ui.unit.dp

object Spacing {
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val xxl = 28.dp
    val screen = 16.dp
    val card = 16.dp
    /*
      Standard gap between stacked list/feed cards.
    */
    val listGap = 12.dp
}
