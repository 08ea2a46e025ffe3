/*
 * Forwards each selected gender integer to the action handler as an EditProfileGenderChanged
 * action.
 */
package com.solrelix.app.ui

internal class GenderChangedAction(
    private val onAction: (MainAction) -> Unit,
) : (Int) -> Unit {
    override operator fun invoke(value: Int) {
        onAction(MainAction.EditProfileGenderChanged(value))
    }
}
