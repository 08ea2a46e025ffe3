package com.solrelix.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

/**
 * Extra line height is split evenly above and below the glyphs, and is not trimmed at the first or
 * last line.
 */
private val CjkLineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

/**
 * Sizes and line heights are in sp. For example, bodyLarge puts 15sp text on 23sp lines, leaving
 * 4sp above and 4sp below.
 */
val AppTypography: Typography = Typography(
    displaySmall = appTextStyle(32, 38, FontWeight.Bold, letterSpacing = -0.5),
    headlineLarge = appTextStyle(28, 36, FontWeight.Bold, letterSpacing = -0.3),
    headlineMedium = appTextStyle(24, 32, FontWeight.Bold, letterSpacing = -0.2),
    headlineSmall = appTextStyle(22, 30, FontWeight.SemiBold),
    titleLarge = appTextStyle(18, 26, FontWeight.SemiBold),
    titleMedium = appTextStyle(16, 23, FontWeight.SemiBold),
    titleSmall = appTextStyle(14, 20, FontWeight.Medium),
    bodyLarge = appTextStyle(15, 23),
    bodyMedium = appTextStyle(13, 20),
    bodySmall = appTextStyle(12, 18),
    labelLarge = appTextStyle(13, 18, FontWeight.SemiBold),
    labelMedium = appTextStyle(12, 16, FontWeight.SemiBold),
    labelSmall = appTextStyle(10, 14, FontWeight.SemiBold, letterSpacing = 0.2),
)

/**
 * letterSpacing is in sp, not em, so it stays fixed whatever the font size.
 */
private fun appTextStyle(
    size: Int,
    lineHeight: Int,
    weight: FontWeight = FontWeight.Normal,
    letterSpacing: Double = 0.0,
): TextStyle {
    return TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = size.sp,
        fontWeight = weight,
        lineHeight = lineHeight.sp,
        letterSpacing = letterSpacing.sp,
        lineHeightStyle = CjkLineHeightStyle,
    )
}

/**
 * Heading styles, taken from AppTypography: page for top-bar titles (18sp), subject for the main
 * title of a detail page (22sp), section for section headings (16sp), sm for small headings such
 * as dialog titles (16sp) and cardTitle for titles inside cards (14sp).
 */
object Heading {
    val page: TextStyle = AppTypography.titleLarge
    val subject: TextStyle = AppTypography.headlineSmall
    val section: TextStyle = AppTypography.titleMedium
    val sm: TextStyle = AppTypography.titleMedium
    val cardTitle: TextStyle = AppTypography.titleSmall
}
