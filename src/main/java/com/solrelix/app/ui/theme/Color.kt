package com.solrelix.app.ui.theme

import androidx.compose.ui.graphics.Color

// Brand
val brandPrimary = Color(0xFF1677FF)
/**
 * Each literal is 0xAARRGGBB; the FF prefix makes every color in this file fully opaque.
 */
val brandPrimaryDeep = Color(0xFF0B5FD9)
val brandPrimarySoft = Color(0xFFEAF2FF)
val brandPrimaryTint = Color(0xFFF5F9FF)

// Text
val textPrimary = Color(0xFF15171A)          // main text
val textSecondary = Color(0xFF5A6068)        // secondary / caption
val textTertiary = Color(0xFF8A9098)         // tertiary / muted
val textOnDark = Color(0xFFFFFFFF)

// Surfaces
val surfaceBase = Color(0xFFFFFFFF)
val surfaceMuted = Color(0xFFF6F7F9)
val surfaceSunken = Color(0xFFF0F2F5)

val borderSubtle = Color(0xFFE6E9EF)         // hairline borders
val dividerLine = Color(0xFFEDEFF3)

// neutral near-black inks
val neutralInkDark = Color(0xFF1C1C1E)

val neutralInkDarker = Color(0xFF2C2C2E)

// Status
val success = Color(0xFF19A974)
val successSoft = Color(0xFFE7F6EF)
val warning = Color(0xFFFF8A00)
val warningSoft = Color(0xFFFFF4E5)
val danger = Color(0xFFFF4D4F)
val dangerDeep = Color(0xFFD9363E)
val dangerSoft = Color(0xFFFFEDEC)

// neutral/inactive status tones: strong and soft.
val neutral = textTertiary
/**
 * Same value as surfaceSunken but a separate literal, so editing one leaves the other as is.
 * neutral, above, is bound to textTertiary and follows it.
 */
val neutralSoft = Color(0xFFF0F2F5)

// Price accents share the danger red.
val priceAccent = danger

// Covers
val coverCream = Color(0xFFFFFCDD)
val coverButter = Color(0xFFF4DC68)
val coverSage = Color(0xFFDDEDDC)
val coverPaper = Color(0xFFFFFEF8)
val coverGrid = Color(0xFFEDF5FF)
val coverGridLine = Color(0xFFC9DCF4)
val coverBlue = Color(0xFF1768D5)
val coverBlueDeep = Color(0xFF0D3D91)
val coverCoral = Color(0xFFFF806F)

// Hero gradient
val heroGradientTop = Color(0xFF14417F)
val heroGradientMid = Color(0xFF102B52)
val heroGradientBottom = Color(0xFF10131A)

// Profile hero card gradient
val profileHeroTop = Color(0xFFD7E8FC)
val profileHeroMid = Color(0xFFEBF3FE)

// Gender glyphs and their soft backgrounds
val genderMale = Color(0xFF3D8BFF)
val genderFemale = Color(0xFFE85B8A)
val genderMaleSoft = Color(0xFFC9DEFF)
val genderFemaleSoft = Color(0xFFFAD2E1)
val genderUnsetSoft = Color(0xFFE1E6EE)

// ── Legacy aliases ─────
val ink = textPrimary
/**
 * Each alias points at a current token and tracks its value, so retinting a token retints its
 * aliases. Names don't describe the hue: gold resolves to brandPrimary.
 */
val charcoal = neutralInkDark
val stone = textSecondary
val warmWhite = surfaceMuted
val softWhite = surfaceBase
val linen = surfaceMuted
val sand = borderSubtle
val gold = brandPrimary
val goldDeep = brandPrimaryDeep
val cocoa = textSecondary
val mist = textTertiary
val border = borderSubtle
val card = surfaceBase
val cardAlt = surfaceMuted
val priceRed = priceAccent
val priceRedDeep = dangerDeep
val successGreen = success
