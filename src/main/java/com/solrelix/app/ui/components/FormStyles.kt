/*
 * Defines a shared corner shape and color set for outlined text fields, so form inputs match each
 * other.
 */
package com.solrelix.app.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable

import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.gold
import com.solrelix.app.ui.theme.goldDeep
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.linen
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.softWhite
import com.solrelix.app.ui.theme.border

val BountyTextFieldShape: RoundedCornerShape = Radius.mdShape

/**
 * This must be called during composition because OutlinedTextFieldDefaults.colors is composable.
 * Focused fields use gold for the border, cursor, labels and icons. Unfocused fields get a
 * translucent linen fill and mist labels and icons. The text stays ink in both states.
 */
@Composable
fun bountyTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = ink,
    unfocusedTextColor = ink,
    focusedContainerColor = softWhite,
    unfocusedContainerColor = linen.copy(alpha = 0.42f),
    cursorColor = goldDeep,
    focusedBorderColor = gold,
    unfocusedBorderColor = border,
    focusedLabelColor = goldDeep,
    unfocusedLabelColor = mist,
    focusedTrailingIconColor = goldDeep,
    unfocusedTrailingIconColor = mist,
    focusedLeadingIconColor = goldDeep,
    unfocusedLeadingIconColor = mist,
    focusedPlaceholderColor = mist.copy(alpha = 0.68f),
    unfocusedPlaceholderColor = mist.copy(alpha = 0.62f),
)
