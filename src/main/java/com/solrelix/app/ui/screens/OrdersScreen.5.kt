package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.warning
import com.solrelix.app.ui.theme.warningSoft
import kotlin.ranges.coerceAtLeast

@Composable
private fun ReviewCountdownNotice(
    remainingSeconds: Long?,
    deadlineAt: String?
) {
    // A blank deadline is treated like a missing one, so the deadline line is hidden.
    val shownDeadline = deadlineAt?.takeIf { it.isNotBlank() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.smShape)
            .background(warningSoft)
            .border(1.dp, warning.copy(alpha = 0.22f), Radius.smShape)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            text = "自动通过剩余 ${reviewRemainingText(remainingSeconds)}",
            color = warning,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold
        )
        if (shownDeadline != null) {
            Text(
                text = "审核截止 ${shownDeadline.shortDateTime()}",
                color = mist,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

private fun reviewRemainingText(seconds: Long?): String {
    // Null and negative counts both become zero, so an unknown or overdue countdown shows the
    // imminent-approval text instead of a negative time.
    val value = (seconds ?: 0L).coerceAtLeast(0L)
    if (value <= 0L) return "即将自动通过"
    // Only the two largest units are shown: 90_061 seconds gives 1天 1小时, 3_725 gives 1小时 2分, and 1
    // to 59 seconds falls through to 1分内.
    val days = value / 86_400L
    val hours = (value % 86_400L) / 3_600L
    val minutes = (value % 3_600L) / 60L
    return when {
        days > 0L -> "${days}天 ${hours}小时"
        hours > 0L -> "${hours}小时 ${minutes}分"
        minutes > 0L -> "${minutes}分"
        else -> "1分内"
    }
}
