/*
 * Binds an id so that opening a publisher needs no arguments.
 */
package com.solrelix.app.ui.screens

private class TaskDetailOpenPublisherAction(private val onOpenPublisher: (Int) -> Unit, private val id: Int) : () -> Unit {
    override fun invoke() {
        onOpenPublisher(id)
    }
}
