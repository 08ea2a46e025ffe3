package com.solrelix.app.ui.theme

/**
 * Most screens read the palette by lower-case names; each one is the colour of the same name in
 * Color.kt. (A file of its own: beside those, the two names would compile to the same getter.)
 */
val brandPrimary = BrandPrimary
val brandPrimaryDeep = BrandPrimaryDeep
val brandPrimarySoft = BrandPrimarySoft
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textTertiary = TextTertiary
val textOnDark = TextOnDark
val surfaceBase = SurfaceBase
val surfaceMuted = SurfaceMuted
val surfaceSunken = SurfaceSunken
val borderSubtle = BorderSubtle
val dividerLine = DividerLine
val neutralInkDark = NeutralInkDark
val neutralInkDarker = NeutralInkDarker
val success = Success
val successSoft = SuccessSoft
val warning = Warning
val warningSoft = WarningSoft
val danger = Danger
val dangerDeep = DangerDeep
val dangerSoft = DangerSoft
val neutral = Neutral
val neutralSoft = NeutralSoft
val priceAccent = PriceAccent
val coverGridLine = CoverGridLine
val profileHeroTop = ProfileHeroTop
val profileHeroMid = ProfileHeroMid
val genderMale = GenderMale
val genderFemale = GenderFemale
val genderMaleSoft = GenderMaleSoft
val genderFemaleSoft = GenderFemaleSoft
val genderUnsetSoft = GenderUnsetSoft
val ink = Ink
val softWhite = SoftWhite
val linen = Linen
val gold = Gold
val goldDeep = GoldDeep
val mist = Mist
val border = Border
val card = Card
val cardAlt = CardAlt
val priceRed = PriceRed
