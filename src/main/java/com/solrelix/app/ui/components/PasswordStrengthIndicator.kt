/*
 * Renders a live password checklist: it tests the password against three rules (length within the
 * shared min/max bounds, at least one letter, at least one digit), turns how many pass into a
 * strength label, and shows that label plus one tick-or-circle line per rule.
 */
package com.solrelix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.solrelix.app.ui.PASSWORD_MAX_LENGTH
import com.solrelix.app.ui.PASSWORD_MIN_LENGTH

@Composable
fun PasswordStrengthIndicator(password: String) {
    val lengthValid = password.length in PASSWORD_MIN_LENGTH..PASSWORD_MAX_LENGTH
    val hasLetter = password.any { it.isLetter() }
    val hasDigit = password.any { it.isDigit() }
    val successColor = Color(0xFF167A55)
    val neutralColor = Color(0xFF8A8D94)
    // Each satisfied rule counts once. For example, "abc12" fails only the length rule, so it
    // counts 2 and rates medium, while one or zero passes rate weak.
    val validCount = listOf(lengthValid, hasLetter, hasDigit).count { it }
    val strength = when {
        // Empty input is checked first, so it shows the not-checked label rather than weak.
        password.isEmpty() -> "未检测"
        validCount == 3 -> "强"
        validCount >= 2 -> "中"
        else -> "弱"
    }
    // The colour is matched on the label text, so a label changed above but not here falls through
    // to the neutral colour.
    val strengthColor = when (strength) {
        "强" -> successColor
        "中" -> Color(0xFFB36B00)
        "弱" -> Color(0xFFC43D3D)
        else -> neutralColor
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("密码强度：$strength", color = strengthColor, style = MaterialTheme.typography.labelMedium)
        Text(
            "${if (lengthValid) "✓" else "○"} 8-16 位",
            color = if (lengthValid) successColor else neutralColor,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "${if (hasLetter) "✓" else "○"} 包含字母",
            color = if (hasLetter) successColor else neutralColor,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "${if (hasDigit) "✓" else "○"} 包含数字",
            color = if (hasDigit) successColor else neutralColor,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
