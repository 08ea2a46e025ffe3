/*
 * Click handler bound to one sub-task record that passes its claimer user id to onOpenUser.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.data.model.PublisherSubTaskRecord

internal class PublishedSubTaskOpenUserAction(
    private val onOpenUser: (Int) -> Unit,
    private val row: PublisherSubTaskRecord,
) : () -> Unit {
    override fun invoke() {
        onOpenUser(row.claimerUserId)
    }
}
