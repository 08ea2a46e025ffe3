/*
 * Returns a handler that sends the OpenSupportContacts action to onAction.
 */
package com.solrelix.app.ui

@Suppress("FunctionName")
internal fun OpenSupportContactsAction(onAction: (MainAction) -> Unit): () -> Unit =
    { onAction(MainAction.OpenSupportContacts) }
