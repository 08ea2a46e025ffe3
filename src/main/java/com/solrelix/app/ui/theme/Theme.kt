/*
 * Builds the app's Material 3 theme by mapping shared palette, radius and typography tokens onto
 * Material color and shape slots. The light and dark schemes and the shape set are private values
 * built once; SolreLixTheme picks a scheme from its flag and passes it, AppShapes and
 * AppTypography to MaterialTheme around the given content.
 */
package com.solrelix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * extraSmall and medium both use Radius.mdShape, so changing that token changes both slots
 * together.
 */
private val AppShapes = Shapes(
    extraSmall = Radius.mdShape,
    small = Radius.smShape,
    medium = Radius.mdShape,
    large = Radius.lgShape,
    extraLarge = Radius.xlShape,
)

private val AppLightColors = lightColorScheme(
    primary = brandPrimary,
    onPrimary = textOnDark,
    primaryContainer = brandPrimarySoft,
    onPrimaryContainer = brandPrimaryDeep,
    secondary = textSecondary,
    onSecondary = textOnDark,
    secondaryContainer = surfaceSunken,
    onSecondaryContainer = textPrimary,
    tertiary = brandPrimaryDeep,
    surface = surfaceBase,
    onSurface = textPrimary,
    surfaceVariant = surfaceMuted,
    onSurfaceVariant = textSecondary,
    surfaceTint = surfaceBase,
    background = surfaceMuted,
    onBackground = textPrimary,
    outline = borderSubtle,
    outlineVariant = dividerLine,
    error = danger,
    onError = textOnDark,
    errorContainer = dangerSoft,
    onErrorContainer = dangerDeep,
)

/**
 * This scheme sets fewer slots than the light one, so slots left out, such as secondaryContainer
 * and errorContainer, keep darkColorScheme's defaults.
 */
private val AppDarkColors = darkColorScheme(
    primary = brandPrimary,
    onPrimary = textOnDark,
    primaryContainer = brandPrimaryDeep,
    onPrimaryContainer = textOnDark,
    secondary = textTertiary,
    onSecondary = textOnDark,
    surface = neutralInkDarker,
    onSurface = textOnDark,
    background = neutralInkDark,
    onBackground = textOnDark,
    surfaceVariant = neutralInkDarker,
    onSurfaceVariant = borderSubtle,
    surfaceTint = neutralInkDarker,
    outline = textTertiary,
    error = danger,
    onError = textOnDark,
    tertiary = brandPrimaryDeep,
)

@Composable
fun SolreLixTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to false, so callers get the light scheme unless they pass true; nothing
    // here reads the system setting.
    val scheme = if (darkTheme) AppDarkColors else AppLightColors
    MaterialTheme(
        colorScheme = scheme,
        shapes = AppShapes,
        typography = AppTypography,
        content = content,
    )
}
