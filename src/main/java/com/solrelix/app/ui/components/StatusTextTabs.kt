/*
 * Draws a horizontally scrolling row of text tabs with a sliding underline indicator, optional
 * count badges and fades at edges that can still scroll. Each tab reports its measured width into
 * a shared state list, and tab centres are summed from that list. With indicatorPosition given,
 * one coroutine feeds the live fractional position into an Animatable, snapping small moves and
 * animating longer jumps, and a second coroutine scrolls the row to keep the indicator in view.
 * Without it, a separate Animatable eases to the selected tab's centre once every width is known.
 * Label alphas and the indicator offset are read inside graphicsLayer and offset lambdas, so they
 * change without recomposing.
 */
package com.solrelix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.surfaceMuted

import kotlinx.coroutines.flow.collectLatest

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

internal val TEXT_LINE_HEIGHT = 18.dp
internal val INDICATOR_GAP = 6.dp
internal val INDICATOR_HEIGHT = 2.dp
private val BADGE_ROOM = 4.dp
private val BADGE_OVERHANG = 6.dp
/**
 * The label sits BADGE_ROOM plus 3dp below the top, which is 7dp, leaving room for the badge to
 * sit above it.
 */
internal val TEXT_TOP_INSET = BADGE_ROOM + 3.dp
internal val INDICATOR_BOTTOM_INSET = BADGE_ROOM - 1.dp
internal val INDICATOR_WIDTH = 18.dp
private val TAB_SIDE_PADDING = 8.dp
private val EDGE_FADE_WIDTH = 20.dp

/**
 * Each tab is a (code, label) pair; the code keys badgeCounts and badgeColors and is passed to
 * onTabClick along with the index, while only the label is shown.
 */
@Composable
fun StatusTextTabs(
    tabs: List<Pair<String, String>>,
    selectedIndex: Int,
    onTabClick: (Int, String) -> Unit,
    modifier: Modifier = Modifier,
    indicatorColor: Color = ink,
    /**
     * Live reader of a continuous (fractional) indicator position. Null means "follow [selectedIndex]".
     */
    indicatorPosition: (() -> Float)? = null,
    badgeCounts: Map<String, Int> = emptyMap(),
    badgeColors: Map<String, Color> = emptyMap(),
    defaultBadgeColor: Color = ink,
    edgeFadeColor: Color = surfaceMuted,
) {
    // Returning here also keeps the coerceIn below valid, because coerceIn(0, -1) would throw an
    // IllegalArgumentException for an empty list.
    if (tabs.isEmpty()) return

    // Out-of-range selections are clamped, so with 3 tabs a selectedIndex of 7 becomes 2 and -1
    // becomes 0.
    val activeIndex = selectedIndex.coerceIn(0, tabs.lastIndex)
    val scrollState = rememberScrollState()
    val density = LocalDensity.current

    // Measured width of each tab; 0 until it has been laid out.
    val tabWidthsPx = remember(tabs) { mutableStateListOf<Int>().apply { repeat(tabs.size) { add(0) } } }

    /** Centre-x of tab index within the row. */
    val centerOfTab = remember(tabWidthsPx) {
        { index: Int ->
            val i = index.coerceIn(0, tabWidthsPx.lastIndex)
            // Adds the widths of all earlier tabs plus half of this one: with widths 60, 80 and
            // 50, tab 2's centre is 60 + 80 + 25 = 165. A tab that is not yet measured counts as
            // 0.
            var offset = 0f
            for (k in 0 until i) offset += tabWidthsPx[k]
            offset + tabWidthsPx[i] / 2f
        }
    }

    /** Centre-x at a (possibly fractional) [position], interpolating adjacent tabs. */
    fun trackCenterAt(position: Float): Float {
        // Positions between tabs blend the two neighbouring centres: with centres 100 and 165,
        // position 1.25 gives 100 + 65 × 0.25 = 116.25. A whole position has i0 equal to i1, so it
        // returns that tab's centre exactly.
        val clamped = position.coerceIn(0f, tabs.lastIndex.toFloat())
        val i0 = floor(clamped).toInt()
        val i1 = ceil(clamped).toInt()
        val c0 = centerOfTab(i0)
        val c1 = centerOfTab(i1)
        return c0 + (c1 - c0) * (clamped - i0)
    }

    // Starts at the initial selection and has no key, so later changes to selectedIndex do not
    // reset it.
    val animatedIndicator = remember { Animatable(activeIndex.toFloat()) }
    // Tabs (from, to) the indicator is jumping between while it animates; null while it follows the
    // position directly.
    val jumpSpanState = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Runs only in tracked mode and starts once. Because collectLatest cancels the running
    // animation whenever a new target arrives, the indicator always heads for the newest position.
    if (indicatorPosition != null) {
        LaunchedEffect(Unit) {
            snapshotFlow { indicatorPosition() }
                .collectLatest { target ->
                    val current = animatedIndicator.value
                    // Moves of more than one tab, such as 0 to 3, animate over 260ms and record
                    // the rounded ends (0, 3). Moves of one tab or less, such as swipe progress,
                    // snap so the indicator follows the finger.
                    if (abs(target - current) > 1f) {
                        jumpSpanState.value = current.roundToInt() to target.roundToInt()
                        animatedIndicator.animateTo(target, tween(durationMillis = 260))
                    } else {
                        animatedIndicator.snapTo(target)
                    }
                    // Clearing the span after the animation or snap hands selectedFraction and the
                    // scroll tracking back to the live position.
                    jumpSpanState.value = null
                }
        }
    }

    // The indicator's smoothed position when a live source is given, else null.
    val trackPosition: (() -> Float)? = indicatorPosition?.let { _ -> { animatedIndicator.value } }

    // Per-tab selection fraction [0,1], read lazily inside graphicsLayer so the labels cross-fade without
    // recomposing. Outside a jump it follows the smoothed position; across one only the two ends fade.
    val selectedFraction = { i: Int ->
        val span = jumpSpanState.value
        val animated = animatedIndicator.value
        if (span == null) {
            (1f - abs(i - animated)).coerceIn(0f, 1f)
        } else {
            val (from, to) = span
            // During a jump from 0 to 3, an animated value of 1.5 gives progress 0.5, so tabs 0
            // and 3 each get 0.5. Tabs 1 and 2 get 0, so labels passed over never light up. When
            // both ends round to the same tab, progress is 1.
            val progress = if (from == to) 1f else ((animated - from) / (to - from)).coerceIn(0f, 1f)
            when (i) { to -> progress; from -> 1f - progress; else -> 0f }
        }
    }

    val rowHeight = StatusTextTabsMetrics.rowHeight
    val textTopInset = StatusTextTabsMetrics.textTopInset

    // Untracked mode: ease the indicator to the selected tab's centre once every width is known; the first
    // placement snaps.
    val centerTrigger = remember { Animatable(0f) }
    // Keying on a snapshot copy of the widths restarts the effect whenever any tab remeasures.
    // Until every width is positive the centre would be wrong, so the effect returns early.
    if (indicatorPosition == null) {
        LaunchedEffect(activeIndex, tabWidthsPx.toList()) {
            if (tabWidthsPx.any { it <= 0 }) return@LaunchedEffect
            val center = centerOfTab(activeIndex)
            // A value of 0 marks the indicator as not yet placed, so the first placement jumps
            // straight to the centre instead of sliding in from the left.
            if (centerTrigger.value == 0f) centerTrigger.snapTo(center) else centerTrigger.animateTo(center, tween(durationMillis = 220))
        }
    }

    BoxWithConstraints(modifier = modifier.fillMaxWidth().height(rowHeight)) {
        val viewportWidth = maxWidth

        // Tracked mode: scroll only as far as needed to keep the indicator inside the padded viewport.
        if (trackPosition != null) {
            LaunchedEffect(scrollState, viewportWidth, tabs.size) {
                // The visible band is the scroll offset plus the viewport, shrunk by the tab side
                // padding at each end. For example, scroll 100px, viewport 300px and padding 16px
                // give a band of 116 to 384.
                val viewportPx = with(density) { viewportWidth.toPx() }
                val edgePadPx = with(density) { TAB_SIDE_PADDING.toPx() }
                snapshotFlow {
                    // During a jump aim at its destination, otherwise follow the live position.
                    val span = jumpSpanState.value
                    // Aiming at the jump's destination makes the row scroll once towards the
                    // target tab instead of following the in-between positions.
                    trackCenterAt(span?.second?.toFloat() ?: trackPosition())
                }.collectLatest { pos ->
                    val scrollPx = scrollState.value.toFloat()
                    val maxScrollPx = scrollState.maxValue.toFloat()
                    val visMin = scrollPx + edgePadPx
                    val visMax = scrollPx + viewportPx - edgePadPx
                    val delta = when {
                        // The delta only brings the centre back to the nearest band edge and is
                        // clamped to the scroll range. With the band above, a centre of 420
                        // scrolls by +36 (at most maxValue minus the current scroll), and a centre
                        // of 90 scrolls by -26 (at most back to 0).
                        pos < visMin -> (pos - visMin).coerceAtLeast(-scrollPx)
                        pos > visMax -> (pos - visMax).coerceAtMost(maxScrollPx - scrollPx)
                        else -> 0f
                    }
                    // Deltas under half a pixel are skipped, so rounding noise does not cause
                    // endless tiny scrolls.
                    if (abs(delta) >= 0.5f) scrollState.scrollBy(delta)
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .horizontalScroll(scrollState),
        ) {
            // The indicator is drawn in the scrolling content so it moves with the tabs beneath it.
            Box(modifier = Modifier.height(rowHeight)) {
                Row(
                    modifier = Modifier.height(rowHeight),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    tabs.forEachIndexed { index, (code, label) ->
                        val selection = if (trackPosition == null) {
                            // In untracked mode, labels switch fully on or off with the selection.
                            // Remembering the lambda per tab hands StatusTextTab the same instance
                            // between recompositions.
                            remember(activeIndex, index) { { if (activeIndex == index) 1f else 0f } }
                        } else {
                            remember(selectedFraction, index) { { selectedFraction(index) } }
                        }
                        StatusTextTab(
                            label = label,
                            selectedFraction = selection,
                            badgeCount = badgeCounts[code].let { if ((it ?: 0) <= 0) null else it },
                            badgeColor = badgeColors[code] ?: defaultBadgeColor,
                            textTopInset = textTopInset,
                            badgeTopInset = (textTopInset - BADGE_ROOM).coerceAtLeast(0.dp),
                            onClick = { onTabClick(index, code) },
                            onWidthMeasured = { w -> if (tabWidthsPx[index] != w) tabWidthsPx[index] = w },
                            modifier = Modifier.height(rowHeight),
                        )
                    }
                }
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .offset {
                            // Tracked mode reads the smoothed position and untracked mode reads
                            // the eased centre. Both are read during placement, so the indicator
                            // moves without recomposing.
                            val center = trackPosition?.let { trackCenterAt(it()) } ?: centerTrigger.value
                            // The indicator's left edge is its centre minus half its width: at
                            // density 2, a centre of 165px gives 165 - 18 = 147px. The negative y
                            // lifts it 3dp off the bottom.
                            IntOffset(
                                (center - INDICATOR_WIDTH.toPx() / 2f).roundToInt(),
                                -INDICATOR_BOTTOM_INSET.roundToPx(),
                            )
                        }
                        .width(INDICATOR_WIDTH)
                        .height(INDICATOR_HEIGHT)
                        .background(indicatorColor, RoundedCornerShape(50)),
                )
            }
        }
        // Fade the edges that still have content to scroll to.
        if (scrollState.canScrollBackward) {
            // Each fade shows only while content remains hidden on that side, because
            // canScrollBackward and canScrollForward are read during composition.
            EdgeFade(color = edgeFadeColor, atStart = true, modifier = Modifier.align(Alignment.CenterStart))
        }
        if (scrollState.canScrollForward) {
            EdgeFade(color = edgeFadeColor, atStart = false, modifier = Modifier.align(Alignment.CenterEnd))
        }
    }
}

@Composable
private fun EdgeFade(color: Color, atStart: Boolean, modifier: Modifier = Modifier) {
    // The gradient is solid at the outer edge and turns transparent towards the middle, so tabs
    // fade out as they reach the edge.
    val brush = if (atStart) {
        Brush.horizontalGradient(listOf(color, Color.Transparent))
    } else {
        Brush.horizontalGradient(listOf(Color.Transparent, color))
    }
    Box(
        modifier = modifier
            .width(EDGE_FADE_WIDTH)
            .fillMaxHeight()
            .background(brush),
    )
}

@Composable
private fun StatusTextTab(
    label: String,
    selectedFraction: () -> Float,
    badgeCount: Int?,
    badgeColor: Color,
    textTopInset: androidx.compose.ui.unit.Dp,
    badgeTopInset: androidx.compose.ui.unit.Dp,
    onClick: () -> Unit,
    onWidthMeasured: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both the unselected and selected variants are always composed; their alpha is read lazily from
    // selectedFraction inside graphicsLayer.
    val interactionSource = remember { MutableInteractionSource() }
    // Passing a null indication means taps show no ripple. onSizeChanged comes before the padding
    // modifier, so the reported width includes both side paddings, and the centres sum whole tab
    // widths.
    Box(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .onSizeChanged { onWidthMeasured(it.width) }
            .padding(horizontal = TAB_SIDE_PADDING),
    ) {
        // Both labels have the same text, weight differences aside, and their alphas add up to 1
        // for any fraction, so one fades in as the other fades out.
        Box {
            // The two single-line variants overlap and cross-fade.
            Text(
                text = label,
                modifier = Modifier
                    .padding(top = textTopInset)
                    .graphicsLayer { alpha = 1f - selectedFraction() },
                color = mist,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                text = label,
                modifier = Modifier
                    .padding(top = textTopInset)
                    .graphicsLayer { alpha = selectedFraction() },
                color = ink,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
            badgeCount?.let { count ->
                // Pill badge overhanging the tab's top-right corner.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = BADGE_OVERHANG)
                        .padding(top = badgeTopInset)
                        .clip(Radius.pillShape)
                        .background(badgeColor)
                        .defaultMinSize(minWidth = 14.dp)
                        .padding(horizontal = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Counts over 99 show "99+": 150 shows "99+" and 99 shows "99".
                    Text(
                        text = count.toBadgeText(),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/** Badge label, capped at "99+". */
private fun Int.toBadgeText(): String = if (this > 99) "99+" else toString()
