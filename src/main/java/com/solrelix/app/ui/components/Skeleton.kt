/*
 * Draws animated loading placeholders. SkeletonBlock fills a clipped shape with surfaceSunken and
 * sweeps a gradient band across it, driven by an infinite 0-to-1 animation. SkeletonLine gives
 * that block a pill shape and a fixed height. TaskCardSkeleton and ListItemSkeleton stack such
 * blocks and lines on a surfaceBase card. Each SkeletonBlock call creates its own transition, so
 * every block runs its own animation.
 */
package com.solrelix.app.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.surfaceBase
import com.solrelix.app.ui.theme.surfaceSunken

/**
 * Shimmer highlight color: surfaceBase at 35% alpha, swept over the surfaceSunken fill.
 */
internal val ShimmerHighlight = surfaceBase.copy(alpha = 0.35f)

/**
 * Pure Compose shimmer (no third-party lib), driven by a single looping
 * animated float and a [drawBehind] gradient sweep.
 */
@Composable
fun SkeletonBlock(
    modifier: Modifier = Modifier,
    shape: Shape = Radius.smShape,
) {
    // Progress climbs from 0 to 1 over 1200 ms, then jumps back to 0 because of Restart rather
    // than reversing, so the band always moves left to right.
    val transition = rememberInfiniteTransition(label = "skeleton-shimmer")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200),
            repeatMode = RepeatMode.Restart,
        ),
        label = "skeleton-shimmer-progress",
    )

    // Remembered gradient cache, so the draw lambda takes its brush from the
    // cache instead of building a new one on every draw.
    val brushCache = remember { ShimmerBrushCache() }

    Box(
        modifier = modifier
            .clip(shape)
            .background(surfaceSunken)
            .drawBehind {
                // The band is twice the block width and travels from fully left of the block to
                // fully right of it. For width 100, sweepWidth is 200: at progress 0, startX is
                // -200 and the band covers -200..0; at progress 1, startX is -200 + 1 × 300 = 100.
                // The band is therefore off-block at both ends, so the restart is not visible.
                val sweepWidth = size.width * 2f
                val startX = -sweepWidth + progress * (size.width + sweepWidth)
                // Translating the origin lets the rect and brush be drawn in band-local
                // coordinates, so the brush is requested with the band size only, not its
                // position. The earlier clip hides the part that lies outside the block. Progress
                // is read here in the draw phase, so each frame only redraws and does not
                // recompose.
                translate(left = startX, top = 0f) {
                    drawRect(
                        brush = brushCache.brushFor(sweepWidth, size.height),
                        size = androidx.compose.ui.geometry.Size(
                            width = sweepWidth,
                            height = size.height,
                        ),
                    )
                }
            }
    )
}

/**
 * A single-line shimmer placeholder for body copy / labels. Pill-shaped so it
 * reads as "text-like" instead of a generic block.
 */
@Composable
fun SkeletonLine(
    modifier: Modifier = Modifier,
    height: Dp = 12.dp,
) {
    // The height is chained after the caller's modifier, so a height the caller already set takes
    // precedence.
    SkeletonBlock(
        modifier = modifier.height(height),
        shape = Radius.pillShape,
    )
}

/**
 * Card-shaped skeleton: cover block over a body of four placeholder lines.
 */
@Composable
fun TaskCardSkeleton(
    coverHeight: Dp,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(Radius.lgShape)
            .background(surfaceBase),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the top corners are rounded, matching the card's lgShape above while keeping a
        // square edge against the body.
        SkeletonBlock(
            modifier = Modifier
                .fillMaxWidth()
                .height(coverHeight),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(
                topStart = Radius.lg,
                topEnd = Radius.lg,
            ),
        )
        // There is no top padding here; the outer spacedBy(Spacing.sm) already separates this body
        // from the cover.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = Spacing.md,
                    end = Spacing.md,
                    bottom = Spacing.md,
                ),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            // Four lines of different widths and heights suggest varied text rather than a uniform
            // block.
            SkeletonLine(modifier = Modifier.fillMaxWidth(), height = 14.dp)
            SkeletonLine(modifier = Modifier.fillMaxWidth(0.6f), height = 14.dp)
            SkeletonLine(modifier = Modifier.fillMaxWidth(0.4f), height = 18.dp)
            SkeletonLine(modifier = Modifier.fillMaxWidth(0.75f), height = 10.dp)
        }
    }
}

/**
 * Generic row-style skeleton for lists: four placeholder lines of varying width.
 */
@Composable
fun ListItemSkeleton(modifier: Modifier = Modifier) {
    // Padding comes after background and clip, so the padded margin is still painted surfaceBase
    // inside the rounded card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(Radius.lgShape)
            .background(surfaceBase)
            .padding(Spacing.card),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        SkeletonLine(modifier = Modifier.fillMaxWidth(0.55f), height = 16.dp)
        // This line and the two below use SkeletonLine's default 12.dp height.
        SkeletonLine(modifier = Modifier.fillMaxWidth(0.85f))
        SkeletonLine(modifier = Modifier.fillMaxWidth(0.7f))
        SkeletonLine(modifier = Modifier.fillMaxWidth(0.45f))
    }
}
