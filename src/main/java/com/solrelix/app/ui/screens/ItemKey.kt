/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.solrelix.app.ui.screens

/** 把列表索引映射为对应条目的键。 */
internal class ItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
