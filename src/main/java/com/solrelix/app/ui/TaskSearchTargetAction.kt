/*
 * Callback that wraps each chosen TaskSearchTarget in MainAction.TaskSearchTargetChanged and
 * dispatches it.
 */
package com.solrelix.app.ui

internal class TaskSearchTargetAction(private val onAction: (MainAction) -> Unit) : (TaskSearchTarget) -> Unit {
    override fun invoke(target: TaskSearchTarget) = onAction(MainAction.TaskSearchTargetChanged(target))
}
