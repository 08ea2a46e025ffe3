package com.solrelix.app.ui.components

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role

import com.solrelix.app.ui.theme.Motion

/**
 * Shared by both press modifiers: the element shrinks to pressedScale while a finger is down,
 * springs back on release, shows the theme's ripple and calls onClick on a tap.
 */
private fun Modifier.pressable(
    pressedScale: Float,
    role: Role,
    onClick: () -> Unit,
): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = Motion.snappy(),
        label = "pressScale",
    )
    this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .clickable(
            interactionSource = interactionSource,
            indication = LocalIndication.current,
            role = role,
            onClick = onClick,
        )
}

/**
 * Makes a whole card tappable: it shrinks slightly (to 98%) while pressed. Put it after clip so
 * the ripple keeps the card's shape.
 */
fun Modifier.pressableCard(onClick: () -> Unit): Modifier =
    pressable(pressedScale = 0.98f, role = Role.Button, onClick = onClick)

/**
 * For small controls such as icon buttons: shrinks more visibly (to 92%) while pressed.
 */
fun Modifier.pressableControl(onClick: () -> Unit): Modifier =
    pressable(pressedScale = 0.92f, role = Role.Button, onClick = onClick)

/**
 * Returns a function that plays the light "tick" haptic used when a selection changes (tabs,
 * segmented choices). It honours the system's touch-feedback setting.
 */
@Composable
fun rememberSelectionHaptic(): () -> Unit {
    val view = LocalView.current
    return remember<() -> Unit>(view) {
        { view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) }
    }
}
