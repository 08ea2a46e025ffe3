/*
 * Shows one remote image in a full-screen dialog. Gestures write a zoom factor and a pan offset
 * held as Compose state, and a graphics layer reads them when drawing. So the image's layout size
 * stays the screen size, and only its drawing is scaled and moved. Removing the dialog is left to
 * the caller through onClose.
 */
package com.solrelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import coil.compose.AsyncImage

import com.solrelix.app.ui.theme.Spacing

/**
 * Upper bound for the zoom factor. The lower bound is 1, so the image is never drawn smaller than
 * its fitted size. Example: at 3x, a pinch factor of 1.5 gives 4.5, which is clamped to 4.
 */
private const val MAX_ZOOM = 4f

/**
 * Full-screen preview of one image on black. The image fits the screen and can be pinched to
 * zoom (1x to 4x) and dragged while zoomed. Tapping the background, the close button or Back
 * calls onClose; the caller removes the dialog. imageUrl must already be absolute.
 */
@Composable
fun ImageViewerDialog(
    imageUrl: String,
    onClose: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog span the full screen width instead of the
    // platform's narrower default.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // A new URL starts unzoomed.
        var scale by remember(imageUrl) { mutableFloatStateOf(1f) }
        // The offset is in pixels and is added straight to the layer translation. It is keyed on
        // imageUrl like scale, so both reset together.
        var offset by remember(imageUrl) { mutableStateOf(Offset.Zero) }
        // The background click has no indication, so a tap outside the image shows no ripple.
        // onClickLabel names the action for accessibility services.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClickLabel = "关闭预览",
                    onClick = onClose,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The image is laid out once at full size with Fit. Zoom and pan only change the
            // graphics layer, so gestures cause no relayout.
            AsyncImage(
                model = imageUrl,
                contentDescription = "图片预览",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(imageUrl) {
                        // Keyed on imageUrl, so the detector restarts for a new image. Rotation
                        // and centroid are ignored, and each event's zoom factor is multiplied
                        // into scale.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale = (scale * zoom).coerceIn(1f, MAX_ZOOM)
                            // Back at 1x the image recentres; panning only applies while zoomed.
                            offset = if (scale > 1f) offset + pan else Offset.Zero
                        }
                    }
                    .graphicsLayer {
                        // Scaling uses the layer's default centre origin, so zoom grows from the
                        // screen centre, not from the pinch point.
                        scaleX = scale
                        scaleY = scale
                        // The translation is applied in screen pixels, so a drag moves the image
                        // by the same distance at any zoom.
                        translationX = offset.x
                        translationY = offset.y
                    },
            )
            // Declared after the image in the Box, so it draws on top and gets touches first.
            // statusBarsPadding keeps it below the status bar.
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(Spacing.sm),
            ) {
                // The white tint keeps the icon visible on the black background.
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "关闭",
                    tint = Color.White,
                    modifier = Modifier.size(26.dp),
                )
            }
        }
    }
}
