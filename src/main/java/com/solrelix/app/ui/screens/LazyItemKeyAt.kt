/*
 * Turns an element-based key function into an index-based lookup; an out-of-range index throws.
 */
package com.solrelix.app.ui.screens

private fun ((Any?) -> Any).itemKey(items: List<Any?>): (Int) -> Any = { index ->
    invoke(items[index])
}
