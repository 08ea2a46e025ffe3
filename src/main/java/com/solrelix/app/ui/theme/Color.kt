/*
 * Defines the app's color palette as top-level Compose Color constants, grouped into brand, text,
 * surface, status, cover, gradient and gender tones. Some names are aliases of others, so retuning
 * a base value such as Danger or TextTertiary also changes every name that points at it.
 */
package com.solrelix.app.ui.theme

import androidx.compose.ui.graphics.Color

// Brand
val BrandPrimary = Color(0xFF1677FF)
/**
 * Hex literals are read as 0xAARRGGBB, so the leading FF makes these colors fully opaque.
 */
val BrandPrimaryDeep = Color(0xFF0B5FD9)
val BrandPrimarySoft = Color(0xFFEAF2FF)
val BrandPrimaryTint = Color(0xFFF5F9FF)

// Text
val TextPrimary = Color(0xFF15171A)          // main text
val TextSecondary = Color(0xFF5A6068)        // secondary / caption
val TextTertiary = Color(0xFF8A9098)         // tertiary / muted
val TextOnDark = Color(0xFFFFFFFF)

// Surfaces
val SurfaceBase = Color(0xFFFFFFFF)
val SurfaceMuted = Color(0xFFF6F7F9)
val SurfaceSunken = Color(0xFFF0F2F5)

val BorderSubtle = Color(0xFFE6E9EF)         // hairline borders
val DividerLine = Color(0xFFEDEFF3)

// Neutral near-black inks
val NeutralInkDark = Color(0xFF1C1C1E)

val NeutralInkDarker = Color(0xFF2C2C2E)

// Status
val Success = Color(0xFF19A974)
val SuccessSoft = Color(0xFFE7F6EF)
val Warning = Color(0xFFFF8A00)
val WarningSoft = Color(0xFFFFF4E5)
val Danger = Color(0xFFFF4D4F)
val DangerDeep = Color(0xFFD9363E)
val DangerSoft = Color(0xFFFFEDEC)

// Neutral/inactive status tones: strong and soft.
val Neutral = TextTertiary
/**
 * This holds the same value as SurfaceSunken but is a separate literal, so changing one leaves the
 * other as it is.
 */
val NeutralSoft = Color(0xFFF0F2F5)

// Price accents share the Danger red.
val PriceAccent = Danger

// Covers
val CoverCream = Color(0xFFFFFCDD)
val CoverButter = Color(0xFFF4DC68)
val CoverSage = Color(0xFFDDEDDC)
val CoverPaper = Color(0xFFFFFEF8)
val CoverGrid = Color(0xFFEDF5FF)
val CoverGridLine = Color(0xFFC9DCF4)
val CoverBlue = Color(0xFF1768D5)
val CoverBlueDeep = Color(0xFF0D3D91)
val CoverCoral = Color(0xFFFF806F)

// Hero gradient
val HeroGradientTop = Color(0xFF14417F)
val HeroGradientMid = Color(0xFF102B52)
val HeroGradientBottom = Color(0xFF10131A)

// Profile hero card gradient
val ProfileHeroTop = Color(0xFFD7E8FC)
val ProfileHeroMid = Color(0xFFEBF3FE)

// Gender glyphs and their soft backgrounds
val GenderMale = Color(0xFF3D8BFF)
val GenderFemale = Color(0xFFE85B8A)
val GenderMaleSoft = Color(0xFFC9DEFF)
val GenderFemaleSoft = Color(0xFFFAD2E1)
val GenderUnsetSoft = Color(0xFFE1E6EE)

// ── Legacy aliases ─────
val Ink = TextPrimary
/**
 * Legacy names point at current tokens, not copied hex values, and several share a target; for
 * example, WarmWhite and Linen both resolve to SurfaceMuted.
 */
val Charcoal = NeutralInkDark
val Stone = TextSecondary
val WarmWhite = SurfaceMuted
val SoftWhite = SurfaceBase
val Linen = SurfaceMuted
val Sand = BorderSubtle
/**
 * Gold and GoldDeep resolve to the blue brand tones.
 */
val Gold = BrandPrimary
val GoldDeep = BrandPrimaryDeep
val Cocoa = TextSecondary
val Mist = TextTertiary
val Border = BorderSubtle
val Card = SurfaceBase
val CardAlt = SurfaceMuted
/**
 * This resolves through PriceAccent to Danger.
 */
val PriceRed = PriceAccent
val PriceRedDeep = DangerDeep
val SuccessGreen = Success
