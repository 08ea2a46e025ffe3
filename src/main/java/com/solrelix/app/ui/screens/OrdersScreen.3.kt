package com.solrelix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.solrelix.app.ui.components.ListLoadingFooter
import com.solrelix.app.ui.components.StatusTextTabs
import com.solrelix.app.ui.components.StatusTone
import com.solrelix.app.ui.components.getAccent

/**
 * The selection callback is rebuilt only when selectedIndex or onStatusChange changes, so taps
 * never compare against a stale selection.
 */
@Composable
private fun OrdersStatusTabs(
    tabs: List<Pair<String, String>>,
    selectedIndex: Int,
    indicatorPosition: () -> Float,
    badgeCounts: Map<String, Int>,
    onStatusChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Only report a status change when a different tab is picked
    val onSelected = remember(selectedIndex, onStatusChange) {
        { index: Int, value: String -> if (index != selectedIndex) onStatusChange(value) }
    }
    // Only these four statuses get an accent from this screen; the map is rebuilt on every
    // recomposition.
    StatusTextTabs(
        tabs = tabs,
        selectedIndex = selectedIndex,
        onSelected = onSelected,
        modifier = modifier,
        indicatorPosition = indicatorPosition,
        badgeCounts = badgeCounts,
        tabAccents = mapOf(
            "pending_submit" to getAccent(StatusTone.Info),
            "pending_review" to getAccent(StatusTone.Attention),
            "rejected_pending_confirm" to getAccent(StatusTone.Negative),
            "appealed" to getAccent(StatusTone.Negative)
        )
    )
}

@Composable
internal fun OrdersListLoadingFooter() {
    ListLoadingFooter()
}
