/*
 * Returns null for any argument, so every item gets the same null key.
 */
package com.solrelix.app.ui.screens

private fun defaultItemKey(it: Any?): Nothing? = null
