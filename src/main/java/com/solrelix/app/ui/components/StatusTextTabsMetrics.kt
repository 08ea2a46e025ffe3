package com.solrelix.app.ui.components

import androidx.compose.ui.unit.Dp

/**
 * The row metrics: the text line, the gap and the indicator, framed by the top and bottom insets.
 */
object StatusTextTabsMetrics {
    private val contentHeight: Dp = TEXT_LINE_HEIGHT + INDICATOR_GAP + INDICATOR_HEIGHT

    val textTopInset: Dp = TEXT_TOP_INSET

    /**
     * The row stacks the top inset, text line, gap, indicator and bottom inset. For example, 6 +
     * 20 + 4 + 3 + 2 = 35 dp.
     */
    val rowHeight: Dp = TEXT_TOP_INSET + contentHeight + INDICATOR_BOTTOM_INSET

    /** Distance from the row's top to the vertical centre of the text line. */
    val textCenterFromTop: Dp = TEXT_TOP_INSET + TEXT_LINE_HEIGHT / 2

    /**
     * Where a control of [controlHeight] must start vertically so its centre lands on the
     * label's centre.
     */
    fun offsetToAlignWithText(controlHeight: Dp): Dp = textCenterFromTop - (controlHeight / 2)
}
