/*
 * Wraps each new birthday string in an EditProfileBirthdayChanged action and passes it to the
 * supplied action handler.
 */
package com.solrelix.app.ui

internal class BirthdayChangedAction(
    private val onAction: (MainAction) -> Unit,
) : (String) -> Unit {
    override operator fun invoke(value: String) {
        onAction(MainAction.EditProfileBirthdayChanged(value))
    }
}
