/*
 * Renders a circular, bordered avatar of the given size. When absoluteMediaUrl yields a URL, it
 * loads that image cropped into the circle; otherwise it draws the nickname's initial on a
 * gradient. A remembered flag, set by tapping the loaded image, opens ImageViewerDialog, and that
 * dialog's onClose clears the flag.
 */
package com.solrelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.solrelix.app.ui.theme.Gold
import com.solrelix.app.ui.theme.gold
import com.solrelix.app.ui.theme.GoldDeep

import java.util.Locale

@Composable
fun ProfileAvatar(
    avatarUrl: String?,
    nickname: String,
    size: Dp,
    modifier: Modifier = Modifier,
    borderColor: Color = Color.White,
    enablePreview: Boolean = false,
) {
    val shape = CircleShape
    val imageUrl = absoluteMediaUrl(avatarUrl)
    // Keyed on imageUrl, so a new avatar URL starts with the preview closed instead of keeping an
    // open dialog.
    var showPreview by remember(imageUrl) { mutableStateOf(false) }
    // Tapping is only wired up when the caller opts in and there is an image to enlarge; otherwise
    // an empty Modifier is chained, leaving the avatar inert.
    val tapModifier = if (enablePreview && imageUrl != null) {
        Modifier.clickable(
            role = Role.Image,
            onClickLabel = "查看头像大图",
        ) { showPreview = true }
    } else {
        Modifier
    }

    // The dialog is emitted alongside the avatar rather than replacing it, so the avatar stays in
    // the layout while the preview is open.
    if (showPreview && imageUrl != null) {
        ImageViewerDialog(imageUrl = imageUrl, onClose = { showPreview = false })
    }

    if (imageUrl != null) {
        // Modifier order matters: clip comes before the click handler so its ripple stays inside
        // the circle, and border comes last so it is drawn over the cropped image.
        AsyncImage(
            model = imageUrl,
            contentDescription = "${nickname.ifBlank { "用户" }}的头像",
            modifier = modifier
                .size(size)
                .clip(shape)
                .then(tapModifier)
                .border(2.dp, borderColor, shape),
            contentScale = ContentScale.Crop,
        )
        // The early return keeps the initial-letter fallback below from also being emitted.
        return
    }

    // No image: show the nickname's first letter on a gold gradient.
    val initial = nickname.trim().firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "U"
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(Brush.linearGradient(listOf(Gold, GoldDeep)))
            .border(2.dp, borderColor, shape),
        contentAlignment = Alignment.Center,
    ) {
        // Font size scales with the avatar, so a 48.dp avatar gives 48 / 2.4 = 20.sp. A blank or
        // whitespace-only nickname shows U instead.
        Text(
            text = initial,
            color = Color.White,
            fontSize = (size.value / 2.4f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
