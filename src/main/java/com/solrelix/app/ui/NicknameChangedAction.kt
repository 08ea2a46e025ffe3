/*
 * Wraps each nickname string in an EditProfileNicknameChanged action and sends it to the supplied
 * action handler.
 */
package com.solrelix.app.ui

internal class NicknameChangedAction(
    private val onAction: (MainAction) -> Unit,
) : (String) -> Unit {
    override operator fun invoke(value: String) {
        onAction(MainAction.EditProfileNicknameChanged(value))
    }
}
