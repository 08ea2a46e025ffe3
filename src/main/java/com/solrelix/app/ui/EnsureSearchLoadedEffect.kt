/*
 * Suspending callback that ignores its CoroutineScope argument and dispatches
 * MainAction.EnsureSearchLoaded on every call.
 */
package com.solrelix.app.ui

import kotlinx.coroutines.CoroutineScope

internal class EnsureSearchLoadedEffect(private val onAction: (MainAction) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = onAction(MainAction.EnsureSearchLoaded)
}
