/*
 * Renders one sub-task record row of a lazy list: it looks up the record by index and shows
 * PublisherSubTaskRecordSummary with a review countdown from the shared MainUiState.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solrelix.app.data.model.PublisherSubTaskRecord
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.reviewSecondsFor

// Row content for one sub-task record.
class PublishedSubTaskRecordItem(
    private val items: List<PublisherSubTaskRecord>,
    private val state: MainUiState,
    private val onOpenUser: (Int) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // The open-user handler is remembered against onOpenUser and the row, so a new
        // PublishedSubTaskOpenUserAction is made only when either changes.
        PublisherSubTaskRecordSummary(
            row = row,
            reviewRemainingSeconds = reviewSecondsFor(state.reviewCountdowns, row.subTaskId, row.reviewRemainingSeconds),
            onOpenUser = remember(onOpenUser, row) { PublishedSubTaskOpenUserAction(onOpenUser, row) },
        )
    }
}
