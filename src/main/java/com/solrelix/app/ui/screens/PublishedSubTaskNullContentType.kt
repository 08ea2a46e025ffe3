package com.solrelix.app.ui.screens

// Default content type: every row gets null.
object PublishedSubTaskNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
