package com.solrelix.app.ui.screens

// Maps a list index to the key of the item at that index.
class PublishedSubTaskKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
