/*
 * Wraps a per-item content-type function as a lookup by list index.
 */
package com.solrelix.app.ui.screens

/** 把列表索引映射为对应条目的内容类型。 */
internal class ItemContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
