/*
 * Wraps each province string in an EditProfileProvinceChanged action and sends it to the supplied
 * action handler.
 */
package com.solrelix.app.ui

internal class ProvinceChangedAction(
    private val onAction: (MainAction) -> Unit,
) : (String) -> Unit {
    override operator fun invoke(value: String) {
        onAction(MainAction.EditProfileProvinceChanged(value))
    }
}
