/*
 * Binds the row's claimer user id to an id callback, returning a no-argument handler.
 */
package com.solrelix.app.ui.screens

import com.solrelix.app.data.model.PendingReviewSubTask

private fun ((Int) -> Unit).onOpenUser(row: PendingReviewSubTask): () -> Unit = {
    invoke(row.claimerUserId)
}
