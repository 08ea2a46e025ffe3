/*
 * Draws the favorite icon in either its filled or outlined form, depending on whether the task is
 * favorited.
 */
package com.solrelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.textSecondary

@Composable
fun TaskDetailFavoriteIcon(isFavorited: Boolean) {
    // The icon shape, accessibility text and tint all switch on the same flag, so they always
    // match each other.
    Icon(
        imageVector = if (isFavorited) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
        contentDescription = if (isFavorited) "取消收藏" else "收藏",
        tint = if (isFavorited) brandPrimary else textSecondary,
    )
}
