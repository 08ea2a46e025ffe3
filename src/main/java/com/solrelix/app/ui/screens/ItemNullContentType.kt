/*
 * A shared function that ignores its argument and always returns null.
 */
package com.solrelix.app.ui.screens

internal object ItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
