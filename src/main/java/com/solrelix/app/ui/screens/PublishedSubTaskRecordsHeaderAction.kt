package com.solrelix.app.ui.screens

// No-op click handler for the sub-task records header.
internal object PublishedSubTaskRecordsHeaderAction : () -> Unit {
    /**
     * Does nothing; one shared instance serves every header.
     */
    override fun invoke() = Unit
}
