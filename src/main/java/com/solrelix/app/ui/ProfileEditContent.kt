package com.solrelix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solrelix.app.ui.screens.EditProfileScreen

/**
 * Returns the content lambda of the profile editor route. The lambda reads the state captured
 * when it was built, so showing a newer MainUiState needs a new lambda.
 */
@Suppress("FunctionName")
internal fun ProfileEditContent(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    // Each field edit, the avatar pick and submit go out as MainActions through onAction; only
    // back uses navController directly.
    EditProfileScreen(
        state = state,
        onNicknameChanged = NicknameChangedAction(onAction),
        onProvinceChanged = ProvinceChangedAction(onAction),
        onGenderChanged = GenderChangedAction(onAction),
        onBirthdateChanged = BirthdayChangedAction(onAction),
        onCityChanged = { onAction(MainAction.EditProfileCityChanged(it)) },
        onDistrictChanged = { onAction(MainAction.EditProfileDistrictChanged(it)) },
        onBioChanged = { onAction(MainAction.EditProfileBioChanged(it)) },
        onAvatarSelected = { onAction(MainAction.UploadAvatar(it)) },
        onSubmit = { onAction(MainAction.SaveProfile) },
        onBack = EditProfileBackAction(navController),
    )
}
