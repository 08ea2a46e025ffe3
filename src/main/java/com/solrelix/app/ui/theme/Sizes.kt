/*
 * Fixed control heights in dp; text fields and standard buttons share 42 dp.
 */
package com.solrelix.app.ui.theme

import androidx.compose.ui.unit.dp

object Sizes {
    /*
      Standard control heights.
    */
    val field = 42.dp
    val button = 42.dp
    val buttonSmall = 36.dp
    val iconButton = 38.dp
}
