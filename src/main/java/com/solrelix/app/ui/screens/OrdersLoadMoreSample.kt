package com.solrelix.app.ui.screens

/**
 * Holds the list position as one value, so two samples compare by field equality.
 */
private data class OrdersLoadMoreSample(
    val firstIndex: Int,
    val firstOffset: Int,
    val lastVisibleIndex: Int,
    val totalItemsCount: Int,
    val isListScrolling: Boolean,
)
