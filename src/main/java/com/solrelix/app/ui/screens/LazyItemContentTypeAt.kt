/*
 * Turns an element-based content-type function into an index-based lookup; an out-of-range index
 * throws.
 */
package com.solrelix.app.ui.screens

private fun ((Any?) -> Any?).contentType(items: List<Any?>): (Int) -> Any? = { index ->
    invoke(items[index])
}
