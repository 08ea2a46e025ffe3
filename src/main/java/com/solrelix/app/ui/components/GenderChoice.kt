package com.solrelix.app.ui.components

import androidx.compose.ui.graphics.Color

import com.solrelix.app.ui.theme.genderFemale
import com.solrelix.app.ui.theme.genderFemaleSoft
import com.solrelix.app.ui.theme.genderMale
import com.solrelix.app.ui.theme.genderMaleSoft
import com.solrelix.app.ui.theme.genderUnsetSoft
import com.solrelix.app.ui.theme.textSecondary

/**
 * Each gender option carries a stored integer, a label, an optional symbol, an accent color and a
 * selected-state container color.
 */
enum class GenderChoice(
    val value: Int,
    val label: String,
    val symbol: String?,
    val accent: Color,
    val selectedContainer: Color,
) {
    /**
     * Unset has no symbol, so any code showing a symbol must handle null.
     */
    Unset(0, "未设置", null, textSecondary, genderUnsetSoft),
    Male(1, "男", "♂", genderMale, genderMaleSoft),
    Female(2, "女", "♀", genderFemale, genderFemaleSoft),
}
