/*
 * Corner radius scale in dp, each paired with a RoundedCornerShape held in this object, so callers
 * reuse one instance per size.
 */
package com.solrelix.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object Radius {
    val xs = 10.dp
    val sm = 14.dp
    val md = 16.dp
    val lg = 20.dp
    val xl = 26.dp
    /**
     * RoundedCornerShape limits each corner to half the shape's smaller side, so 999 dp gives
     * fully rounded ends.
     */
    val pill = 999.dp

    /*
      Pre-built shapes for the same corner sizes defined above.
    */
    val xsShape: RoundedCornerShape = RoundedCornerShape(xs)
    val smShape: RoundedCornerShape = RoundedCornerShape(sm)
    val mdShape: RoundedCornerShape = RoundedCornerShape(md)
    val lgShape: RoundedCornerShape = RoundedCornerShape(lg)
    val xlShape: RoundedCornerShape = RoundedCornerShape(xl)
    val pillShape: RoundedCornerShape = RoundedCornerShape(pill)
}
