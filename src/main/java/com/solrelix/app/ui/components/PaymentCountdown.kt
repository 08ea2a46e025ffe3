/*
 * Formats a countdown, for example 125 → "2分05秒" and 45 → "45秒"; null, zero or negative input
 * reads as timed out.
 */
package com.solrelix.app.ui.components

fun paymentRemainingText(seconds: Long?): String {
    val value = (seconds ?: 0L).coerceAtLeast(0L)
    if (value <= 0L) return "已超时"
    val minutes = value / 60L
    val second = value % 60L
    return if (minutes > 0L) "${minutes}分${second.toString().padStart(2, '0')}秒" else "${second}秒"
}
