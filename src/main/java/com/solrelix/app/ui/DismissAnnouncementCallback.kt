/*
 * Wraps a dispatcher so that an announcement id becomes a DismissAnnouncement action.
 */
package com.solrelix.app.ui

class DismissAnnouncementCallback(
    private val onAction: (MainAction) -> Unit,
) : (Int) -> Unit {
    override fun invoke(announcementId: Int) {
        onAction(MainAction.DismissAnnouncement(announcementId))
    }
}
