/*
 * Paints a square grid of one-pixel lines in the coverGridLine colour across the whole draw area,
 * spaced 18dp apart.
 */
package com.solrelix.app.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.solrelix.app.ui.theme.coverGridLine

private object TaskCoverGridLines : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            val spacing = 18.dp.toPx()
            var x = spacing
            // No line is drawn at the edges: a width of 100px with 40px spacing gives lines only
            // at x=40 and x=80.
            while (x < size.width) {
                drawLine(coverGridLine, Offset(x, 0f), Offset(x, size.height), 1f)
                x += spacing
            }
            var y = spacing
            while (y < size.height) {
                drawLine(coverGridLine, Offset(0f, y), Offset(size.width, y), 1f)
                y += spacing
            }
        }
    }
}
