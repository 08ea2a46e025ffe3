package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solrelix.app.data.model.AppealSubTaskData
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist

// Card summarizing an appeal's progress: a colored status dot, the progress title
// and the appeal number.
@Composable
private fun AppealStatusSummary(appeal: AppealSubTaskData) {
    // Background and border come before padding, so both cover the full card and the 12dp inset
    // applies only to the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.78f), Radius.smShape)
            .border(1.dp, appealProgressColor(appeal).copy(alpha = 0.18f), Radius.smShape)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clipping a square 10dp box to the pill shape draws a round dot in the same color as the
        // border.
        Box(Modifier.size(10.dp).clip(Radius.pillShape).background(appealProgressColor(appeal)))
        // Weight 1f gives the labels all width left after the dot and number, pinning the number
        // to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(text = "申诉进度", color = mist, style = MaterialTheme.typography.bodySmall)
            Text(
                text = appealProgressTitle(appeal),
                color = ink,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
        }
        // A null appealNo shows "--", so the number slot is never empty; one ellipsized line keeps
        // a long number from wrapping the row.
        Text(
            text = appeal.appealNo ?: "--",
            color = mist,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
