package com.solrelix.app.ui.screens

// Maps a list index to the content type of the item at that index.
class PublishedSubTaskContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The item at index is passed to contentType, not the index itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
