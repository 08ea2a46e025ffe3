/*
 * Shows the feedback screen: a Scaffold with a back-enabled top bar holds one scrolling column.
 * Inside it a body object draws the prompt, the text field and the submit button, and sends each
 * edit and the submit through onAction.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solrelix.app.ui.MainAction
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.surfaceMuted

/**
 * 意见反馈页。
 *
 * [onAction] 是整个 action 入口：输入与提交都以 [MainAction] 交给它。正文由
 * [FeedbackScreenBody] 绘制，每次重组都用当前 state 新建。
 */
@Composable
fun FeedbackScreen(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    onBack: () -> Unit,
) {
    // The inner padding comes before the scroll so content starts below the top bar, and the
    // screen padding comes after it so that margin scrolls with the content.
    Scaffold(
        topBar = { BountyTopBar("意见反馈", onBack) },
        containerColor = surfaceMuted,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(Spacing.screen),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // The trailing call runs the body object; constructing it alone draws nothing.
            FeedbackScreenBody(state, onAction)()
        }
    }
}
