package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.AppealSubTaskData
import com.solrelix.app.ui.components.BountyOutlinedButton
import com.solrelix.app.ui.theme.Radius

// Summary card for a resolved appeal: its status text and a button to view the appeal's progress.
@Composable
private fun AppealResolvedSummary(
    appeal: AppealSubTaskData,
    onViewAppealProgress: () -> Unit
) {
    // One progress color drives both tints, so the card's fill (7% alpha) and border (18% alpha)
    // always match the appeal's state.
    val color = appealProgressColor(appeal)
    Column(
        Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.07f), Radius.smShape)
            .border(1.dp, color.copy(alpha = 0.18f), Radius.smShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        AppealStatusSummary(appeal)
        BountyOutlinedButton(onClick = onViewAppealProgress, modifier = Modifier.fillMaxWidth(), compact = true) {
            // The label changes with isAppealFinished(), but both labels call the same
            // onViewAppealProgress callback.
            Text(if (appeal.isAppealFinished()) "查看申诉结果" else "查看申诉进度")
        }
    }
}
