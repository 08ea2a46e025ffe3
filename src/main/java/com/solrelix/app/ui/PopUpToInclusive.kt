/*
 * Stateless popUpTo configuration that marks the target destination itself for removal as well.
 */
package com.solrelix.app.ui

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override operator fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
