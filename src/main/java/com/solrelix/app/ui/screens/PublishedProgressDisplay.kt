package com.solrelix.app.ui.screens

private data class PublishedProgressDisplay(
    val claimedCount: Int,
    val remainingCount: Int,
    val segments: List<ProgressSegment>,
)
