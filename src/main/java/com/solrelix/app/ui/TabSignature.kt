/*
 * Pairs an item count with an optional update time kept as text.
 */
package com.solrelix.app.ui

data class TabSignature(
    val count: Int,
    val updatedAt: String? = null,
)
