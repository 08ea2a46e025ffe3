/*
 * Turns an id callback into a MainAction.CancelSubTask passed to onAction.
 */
package com.solrelix.app.ui

class CancelSubTaskHandler(
    private val onAction: (MainAction) -> Unit
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        onAction(MainAction.CancelSubTask(id))
    }
}
