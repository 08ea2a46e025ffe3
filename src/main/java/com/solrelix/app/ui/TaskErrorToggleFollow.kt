/*
 * Callable that turns a user id into a ToggleFollow action dispatch.
 */
package com.solrelix.app.ui

private class TaskErrorToggleFollow(
    private val onAction: (MainAction) -> Unit
) : (Int) -> Unit {
    override fun invoke(userId: Int) {
        onAction(MainAction.ToggleFollow(userId))
    }
}
