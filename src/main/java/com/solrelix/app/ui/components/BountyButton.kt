/*
 * Wraps the Material 3 filled, outlined and text buttons into design-system variants. Each has a
 * fixed height from Sizes, horizontal-only padding and a shared text style. Each is composed where
 * minimum touch-target enforcement is off. One compact flag drives height, padding and typography
 * together through small helpers, and the color and border helpers supply parameter defaults. A
 * separate progress button draws its own bordered, clickable box: a bar filling from the start
 * when progress is known, or a spinner when it is null, with the label centered on top.
 */
package com.solrelix.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solrelix.app.ui.theme.*

/**
 * Design System bottoni.
 *
 * Usiamo bottoni M3 con altezza esplicita e senza il padding minimo
 * di touch target, per evitare i 48dp di default.
 */

private val BUTTON_BORDER_WIDTH = 1.dp

/**
 * Providing false stops M3 from enlarging the button to the minimum interactive size, so the
 * explicit height is what gets laid out; only content composed inside this block sees the
 * override.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WithoutTouchTargetPadding(content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalMinimumInteractiveComponentEnforcement provides false,
        content = content
    )
}

/**
 * Shared by all four buttons so labels match across variants: compact uses labelLarge, otherwise
 * bodyLarge with SemiBold weight.
 */
@Composable
internal fun bountyButtonTextStyle(compact: Boolean): TextStyle =
    if (compact) MaterialTheme.typography.labelLarge
    else MaterialTheme.typography.bodyLarge.copy(
        fontWeight = FontWeight.SemiBold
    )

private fun buttonHeight(compact: Boolean) = if (compact) Sizes.buttonSmall else Sizes.button
/**
 * Vertical padding is zero, so content is centered by the fixed height alone; compact gives 12dp
 * per side, otherwise 16dp.
 */
private fun buttonContentPadding(compact: Boolean) =
    PaddingValues(horizontal = if (compact) 12.dp else 16.dp)

/**
 * Because contentPadding defaults from compact, setting compact alone changes height, padding and
 * text style, while an explicit contentPadding replaces only the padding.
 */
@Composable
fun BountyButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    shape: Shape = Radius.mdShape,
    colors: ButtonColors = bountyButtonColors(),
    contentPadding: PaddingValues = buttonContentPadding(compact),
    content: @Composable RowScope.() -> Unit
) {
    WithoutTouchTargetPadding {
        // The height is chained after the caller's modifier, so a height the caller already set
        // comes first and wins over this one.
        Button(
            onClick = onClick,
            modifier = modifier.height(buttonHeight(compact)),
            enabled = enabled,
            shape = shape,
            colors = colors,
            // Elevazione piatta, niente shadow
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = Elevation.flat,
                pressedElevation = Elevation.flat
            ),
            contentPadding = contentPadding
        ) {
            // Replaces the text style M3 provides inside the button, so any Text without its own
            // style inherits the design-system style.
            ProvideTextStyle(bountyButtonTextStyle(compact)) { content() }
        }
    }
}

/**
 * The border default reads enabled, so disabling the button also dims its border unless a custom
 * border is passed.
 */
@Composable
fun BountyOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    shape: Shape = Radius.mdShape,
    colors: ButtonColors = bountyOutlinedButtonColors(),
    border: BorderStroke = bountyButtonBorder(enabled),
    contentPadding: PaddingValues = buttonContentPadding(compact),
    content: @Composable RowScope.() -> Unit
) {
    WithoutTouchTargetPadding {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.height(buttonHeight(compact)),
            enabled = enabled,
            shape = shape,
            colors = colors,
            border = border,
            contentPadding = contentPadding
        ) {
            ProvideTextStyle(bountyButtonTextStyle(compact)) { content() }
        }
    }
}

/**
 * Unlike the filled and outlined variants, compact defaults to true here, so the small height and
 * 12dp padding apply unless turned off.
 */
@Composable
fun BountyTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = true,
    shape: Shape = Radius.mdShape,
    colors: ButtonColors = ButtonDefaults.textButtonColors(
        contentColor = brandPrimaryDeep
    ),
    contentPadding: PaddingValues = buttonContentPadding(compact),
    content: @Composable RowScope.() -> Unit
) {
    WithoutTouchTargetPadding {
        TextButton(
            onClick = onClick,
            modifier = modifier.height(buttonHeight(compact)),
            enabled = enabled,
            shape = shape,
            colors = colors,
            contentPadding = contentPadding
        ) {
            ProvideTextStyle(bountyButtonTextStyle(compact)) { content() }
        }
    }
}

/**
 * Not composable, so it can be built outside composition; a disabled border keeps the 1dp width
 * but uses borderSubtle at 0.6 alpha.
 */
fun bountyButtonBorder(enabled: Boolean = true) =
    BorderStroke(
        width = BUTTON_BORDER_WIDTH,
        color = if (enabled) borderSubtle else borderSubtle.copy(alpha = 0.6f)
    )

/**
 * Only the enabled colors can be overridden; the disabled pair is always surfaceSunken and
 * textTertiary.
 */
@Composable
fun bountyButtonColors(
    containerColor: Color = brandPrimary,
    contentColor: Color = textOnDark
) =
    ButtonDefaults.buttonColors(
        containerColor = containerColor,
        contentColor = contentColor,
        disabledContainerColor = surfaceSunken,
        disabledContentColor = textTertiary
    )

/**
 * The container color is left to the M3 outlined default; only content colors are set.
 */
@Composable
fun bountyOutlinedButtonColors(
    contentColor: Color = brandPrimaryDeep
) =
    ButtonDefaults.outlinedButtonColors(
        contentColor = contentColor,
        disabledContentColor = textTertiary
    )

/**
 * Built from a plain Box rather than an M3 button, so it needs no touch-target wrapper; a null
 * progress selects the indeterminate spinner.
 */
@Composable
fun BountyProgressButton(
    onClick: () -> Unit,
    progress: Float?,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    shape: Shape = Radius.mdShape,
    progressColor: Color = brandPrimary,
    labelColor: Color = danger
) {
    // The target is clamped, so 1.4 becomes 1.0 and -0.2 becomes 0; a null progress targets 0, so
    // a later value makes the bar grow from empty.
    val animatedProgress by animateFloatAsState(
        targetValue = progress?.coerceIn(0f, 1f) ?: 0f,
        animationSpec = Motion.standard(),
        label = "updateProgress"
    )
    // Clipping comes first so the fill bar, border and click ripple all stay inside the shape.
    Box(
        modifier = modifier
            .height(buttonHeight(compact))
            .clip(shape)
            .border(bountyButtonBorder(enabled), shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (progress != null) {
            // With animatedProgress at 0.5, fillMaxWidth covers the start half at full height.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .fillMaxWidth(animatedProgress)
                    .background(progressColor)
            )
        } else {
            // The spinner sits at the start with the button's horizontal padding; its stroke is
            // twice the border width, 2dp.
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(buttonContentPadding(compact))
                    .size(if (compact) Spacing.md else Spacing.lg),
                color = progressColor,
                strokeWidth = BUTTON_BORDER_WIDTH * 2
            )
        }
        // Composed last, so it draws over the bar or spinner and is centered by the Box's
        // contentAlignment.
        Text(label, style = bountyButtonTextStyle(compact), color = labelColor)
    }
}
