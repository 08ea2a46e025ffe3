package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.AppealSubTaskData
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist

// Details of one appeal: number and reason, then either the final result or the support contact.
@Composable
private fun AppealProgressDetailCard(appeal: AppealSubTaskData) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, Radius.mdShape)
            .border(1.dp, mist.copy(alpha = 0.16f), Radius.mdShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        AppealDetailRow("\u7533\u8bc9\u5355\u53f7", appeal.appealNo ?: "--")
        // Unlike the number above, a blank reason also falls back to "--", not just a null one.
        AppealDetailRow("\u7533\u8bc9\u539f\u56e0", appeal.appealReason?.takeIf { it.isNotBlank() } ?: "--")
        if (appeal.isAppealFinished()) {
            AppealDetailRow("\u5904\u7406\u7ed3\u679c", appealResultTitle(appeal))
            // A missing or blank result note drops this row entirely instead of showing "--".
            appeal.resultReason?.takeIf { it.isNotBlank() }?.let { reason ->
                AppealDetailRow("\u5904\u7406\u8bf4\u660e", reason)
            }
            // Prefers handledAt, then updatedAt, and shows "--" only when both are null.
            AppealDetailRow(
                "\u5b8c\u6210\u65f6\u95f4",
                appeal.handledAt?.shortDateTime() ?: appeal.updatedAt?.shortDateTime() ?: "--"
            )
        } else if (appeal.supportContact.isNotBlank()) {
            Text(
                text = "\u5ba2\u670d\u8054\u7cfb\u65b9\u5f0f",
                style = MaterialTheme.typography.bodySmall,
                color = mist
            )
            // Makes the contact text selectable so it can be copied.
            SelectionContainer {
                Text(
                    text = appeal.supportContact,
                    style = MaterialTheme.typography.bodySmall,
                    color = ink
                )
            }
        }
    }
}

@Composable
private fun AppealDetailRow(
    label: String,
    value: String
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = mist
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = ink
        )
    }
}

/**
 * Both final statuses share the last step, 2; any other status maps to 0.
 */
private fun appealProgressStepIndex(appeal: AppealSubTaskData): Int = when (appeal.status) {
    "rejected" -> 2
    "resolved" -> 2
    "processing" -> 1
    else -> 0
}

/**
 * These two statuses are the ones mapped to step 2 above, so the two checks should change
 * together.
 */
private fun AppealSubTaskData.isAppealFinished(): Boolean =
    status == "resolved" || status == "rejected"
