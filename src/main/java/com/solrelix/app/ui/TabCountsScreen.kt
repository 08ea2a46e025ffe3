package com.solrelix.app.ui

/**
 * Names the published and orders screens; being private, it is visible only in this file.
 */
private enum class TabCountsScreen {
    Published,
    Orders,
}
