package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.EditProfileScreen

/**
 * Holds the state captured at construction, so showing a newer MainUiState needs a new instance.
 */
class EditProfileDestination(
    private val state: MainUiState,
    private val onAction: (MainAction) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Each field edit, the avatar pick and submit go out as MainActions through onAction; only
        // back uses navController directly.
        EditProfileScreen(
            state = state,
            onNicknameChanged = { onAction(MainAction.EditProfileNicknameChanged(it)) },
            onProvinceChanged = { onAction(MainAction.EditProfileProvinceChanged(it)) },
            onGenderChanged = { onAction(MainAction.EditProfileGenderChanged(it)) },
            onBirthdateChanged = { onAction(MainAction.EditProfileBirthdayChanged(it)) },
            onCityChanged = { onAction(MainAction.EditProfileCityChanged(it)) },
            onDistrictChanged = { onAction(MainAction.EditProfileDistrictChanged(it)) },
            onBioChanged = { onAction(MainAction.EditProfileBioChanged(it)) },
            onAvatarSelected = { onAction(MainAction.UploadAvatar(it)) },
            onSubmit = { onAction(MainAction.SaveProfile) },
            onBack = { navController.popBackStack() },
        )
    }
}
