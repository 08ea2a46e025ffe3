package com.solrelix.app.ui.screens

import com.solrelix.app.data.model.PublisherSubTaskRecord

// List key for a sub-task record row.
internal object PublishedSubTaskIdSelector : (PublisherSubTaskRecord) -> Any {
    /**
     * Rows are keyed by subTaskId, so ids must be unique in the list.
     */
    override fun invoke(item: PublisherSubTaskRecord): Any = item.subTaskId
}
