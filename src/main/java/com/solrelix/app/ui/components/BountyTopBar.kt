/*
 * Draws a full-width, single-row top bar with a back button, a one-line title and optional
 * trailing actions supplied by the caller. The caller handles navigation through onBack. By
 * default the colors come from the theme.
 */
package com.solrelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Sizes
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary

/**
 * contentColor tints only the back icon and the title. The actions lambda must set its own colors.
 */
@Composable
fun BountyTopBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = surfaceMuted,
    contentColor: Color = textPrimary,
    backContentDescription: String = "返回",
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The background is applied before statusBarsPadding, so the color fills the area behind the
    // status bar while the content starts below it. A caller's modifier is applied outside all of
    // these.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(containerColor)
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.size(Sizes.iconButton),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = backContentDescription,
                tint = contentColor,
            )
        }
        // weight(1f) gives the title all the width left after the button and the actions. This
        // keeps the actions at the end, and a long title is cut to one line with an ellipsis.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = Heading.page,
            color = contentColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The actions run in the Row's scope, so they get the same 8 dp spacing and vertical
        // centering as the button and title.
        actions()
    }
}
