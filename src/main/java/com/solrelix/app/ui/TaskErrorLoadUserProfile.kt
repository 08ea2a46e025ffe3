/*
 * Requests a user's profile only when the id is positive; otherwise nothing.
 */
package com.solrelix.app.ui

private suspend fun loadUserProfileIfPositive(
    userId: Int,
    onAction: (MainAction) -> Unit
) {
    if (userId > 0) {
        onAction(MainAction.LoadUserProfile(userId))
    }
}
