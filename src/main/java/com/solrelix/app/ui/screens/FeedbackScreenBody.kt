/*
 * Renders a feedback form as a composable object: intro text, a multi-line field bound to
 * state.feedbackContent, and a submit button. User edits and submission leave only as MainAction
 * values through onAction. The caller owns the state and must supply an updated MainUiState for
 * typed text or the in-flight flag to show.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.solrelix.app.ui.MainAction
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyTextField
import com.solrelix.app.ui.theme.mist

/**
 * Implementing the composable function type lets an instance serve as content directly. It reads
 * only the state it was built with.
 */
internal class FeedbackScreenBody(
    private val state: MainUiState,
    private val onAction: (MainAction) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        androidx.compose.material3.Text(
            text = "欢迎告诉我们你的想法，我们会在后台查看每一条建议。",
            color = mist,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
        )
        // The counter shows the raw length, spaces included. For example, "  abc  " displays 7,
        // while the button check below counts 3.
        BountyTextField(
            value = state.feedbackContent,
            onValueChange = remember(onAction) {
                { content: String -> onAction(MainAction.FeedbackContentChanged(content)) }
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "请输入你对产品的建议",
            singleLine = false,
            minLines = 6,
            supportingText = "${state.feedbackContent.length}/2000，至少 5 个字",
        )
        // The callback is remembered per onAction, as in the field above. While a submission is in
        // flight, the label changes along with the disabled state.
        BountyButton(
            onClick = remember(onAction) {
                { onAction(MainAction.SubmitFeedback) }
            },
            modifier = Modifier.fillMaxWidth(),
            // Submitting needs at least 5 non-blank-padded characters and no submission in flight.
            enabled = !state.isSubmittingFeedback && state.feedbackContent.trim().length >= 5,
        ) {
            Text(text = if (state.isSubmittingFeedback) "提交中" else "提交建议")
        }
    }
}
