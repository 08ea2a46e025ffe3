/*
 * Bundles claimed and remaining counts with a list of ProgressSegment entries.
 */
package com.solrelix.app.ui.screens

internal data class PublishedProgressDisplay(
    val claimedCount: Int,
    val remainingCount: Int,
    val segments: List<ProgressSegment>,
)
