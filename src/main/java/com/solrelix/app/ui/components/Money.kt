package com.solrelix.app.ui.components

import java.util.Locale

/**
 * An amount in yuan with exactly two decimals and no currency sign, e.g. 12.5 -> "12.50". The
 * decimal point is always "." whatever the device language.
 */
fun Double.money(): String = String.format(Locale.US, "%.2f", this)
