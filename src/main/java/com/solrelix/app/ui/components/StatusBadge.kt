/*
 * Maps each status tone to a soft container color paired with a stronger content color, plus a
 * separate accent color, and draws a pill-shaped label from them. StatusBadge reads the tone's
 * container and content pair, fills the clipped pill with the container color, and draws
 * single-line semibold text in the content color.
 */
package com.solrelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.brandPrimaryDeep
import com.solrelix.app.ui.theme.brandPrimarySoft
import com.solrelix.app.ui.theme.danger
import com.solrelix.app.ui.theme.dangerSoft
import com.solrelix.app.ui.theme.neutralSoft
import com.solrelix.app.ui.theme.success
import com.solrelix.app.ui.theme.successSoft
import com.solrelix.app.ui.theme.textSecondary
import com.solrelix.app.ui.theme.warning
import com.solrelix.app.ui.theme.warningSoft

/**
 * Because the when is used as an expression, adding a tone to StatusTone will not compile until it
 * gets a pair here and an accent below.
 */
internal val StatusTone.colors: StatusToneColors
    get() =
        when (this) {
            StatusTone.Info ->
                StatusToneColors(
                    container = brandPrimarySoft,
                    content = brandPrimaryDeep,
                )
            StatusTone.Positive ->
                StatusToneColors(
                    container = successSoft,
                    content = success,
                )
            StatusTone.Attention ->
                StatusToneColors(
                    container = warningSoft,
                    content = warning,
                )
            StatusTone.Negative ->
                StatusToneColors(
                    container = dangerSoft,
                    content = danger,
                )
            // Muted uses the neutral container with the secondary text color rather than a brand
            // or status color.
            StatusTone.Muted ->
                StatusToneColors(
                    container = neutralSoft,
                    content = textSecondary,
                )
        }

/**
 * Only Info differs from its content color here, using brandPrimary instead of brandPrimaryDeep;
 * the other tones reuse their content color.
 */
internal val StatusTone.accent: Color
    get() =
        when (this) {
            StatusTone.Info -> brandPrimary
            StatusTone.Positive -> success
            StatusTone.Attention -> warning
            StatusTone.Negative -> danger
            StatusTone.Muted -> textSecondary
        }

@Composable
internal fun StatusBadge(
    text: String,
    tone: StatusTone,
    modifier: Modifier = Modifier,
) {
    val toneColors = tone.colors
    // Clip comes before background so the fill is cut to the pill outline, and padding comes after
    // so it insets the text inside the colored area.
    Box(
        modifier =
            modifier
                .clip(Radius.pillShape)
                .background(toneColors.container)
                .padding(horizontal = Spacing.sm, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // With softWrap off and one line, long text is clipped at the edge instead of making the
        // pill taller.
        Text(
            text = text,
            color = toneColors.content,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
            softWrap = false,
            maxLines = 1,
        )
    }
}
