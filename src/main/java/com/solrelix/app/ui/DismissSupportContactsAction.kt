/*
 * Returns a handler that sends the DismissSupportContacts action to onAction.
 */
package com.solrelix.app.ui

@Suppress("FunctionName")
internal fun DismissSupportContactsAction(onAction: (MainAction) -> Unit): () -> Unit =
    { onAction(MainAction.DismissSupportContacts) }
