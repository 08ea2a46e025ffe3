/*
 * Shows a rounded network image that opens a full-size preview dialog when tapped, plus a
 * fixed-size variant for submission attachments. The URL is passed through absoluteMediaUrl first.
 * The preview flag is remembered state keyed on the resulting URL, and tapping is disabled when
 * that URL is null.
 */
package com.solrelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.cardAlt

@Composable
fun ZoomableAsyncImage(
    imageUrl: String?,
    contentDescription: String?,
    onClickLabel: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val resolvedImageUrl = absoluteMediaUrl(imageUrl)
    // Keying on the resolved URL resets the flag to false whenever a different image is shown, so
    // a new image never opens with a stale preview.
    var previewVisible by remember(resolvedImageUrl) { mutableStateOf(false) }
    if (previewVisible && resolvedImageUrl != null) {
        // The dismiss callback clears the flag, which removes the dialog on the next
        // recomposition.
        ImageViewerDialog(resolvedImageUrl, { previewVisible = false })
    }

    AsyncImage(
        model = resolvedImageUrl,
        contentDescription = contentDescription,
        modifier = modifier
            .clip(Radius.smShape)
            .background(cardAlt)
            .clickable(
                enabled = resolvedImageUrl != null,
                onClickLabel = onClickLabel,
                role = Role.Image,
            ) { previewVisible = true },
        contentScale = contentScale,
    )
}

/**
 * The default modifier sets full width and 180 dp height; passing any modifier replaces both, and
 * the accessibility labels are fixed.
 */
@Composable
fun SubmissionAttachmentImage(
    imageUrl: String,
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .height(180.dp),
) = ZoomableAsyncImage(
    imageUrl = imageUrl,
    contentDescription = "提交附件，点击查看大图",
    onClickLabel = "查看提交附件大图",
    modifier = modifier,
)
