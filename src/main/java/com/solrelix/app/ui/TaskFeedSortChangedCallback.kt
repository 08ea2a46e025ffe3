/*
 * Forwards each chosen TaskSquareSort to the dispatcher, wrapped in a TaskFeedSortChanged action.
 */
package com.solrelix.app.ui

class TaskFeedSortChangedCallback(
    private val onAction: (MainAction) -> Unit,
) : (TaskSquareSort) -> Unit {
    override fun invoke(sort: TaskSquareSort) {
        onAction(MainAction.TaskFeedSortChanged(sort))
    }
}
