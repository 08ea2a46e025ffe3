/*
 * Renders a profile editor that holds no field values of its own: every field reads from
 * MainUiState and each edit is forwarded through a callback, so the caller owns the values and
 * validation. The round avatar and the text button below it share one photo-picker launcher, which
 * hands back the chosen image as a URI string for upload. While the upload flag is set, both
 * picker triggers and the save button are disabled. Leaving the screen is triggered by a change in
 * profileSaveSignal against the value remembered on first composition. GenderSelector and
 * RegionFields take plain values and callbacks and keep no state.
 */
package com.solrelix.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyTextButton
import com.solrelix.app.ui.components.BountyTextField
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.components.GenderChoice
import com.solrelix.app.ui.components.ProfileAvatar
import com.solrelix.app.ui.components.SectionCard
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.borderSubtle
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary

/**
 * 编辑资料页。
 *
 * 显示 editProfile* 字段，每次修改经对应回调回传；选中的图片以 content URI 字符串交给
 * [onAvatarSelected] 上传。保存成功（profileSaveSignal 相对进入页面时发生变化）后调用
 * [onBack] 返回。
 */
@Composable
fun EditProfileScreen(
    state: MainUiState,
    onNicknameChanged: (String) -> Unit,
    onProvinceChanged: (String) -> Unit,
    onGenderChanged: (Int) -> Unit,
    onBirthdateChanged: (String) -> Unit,
    onCityChanged: (String) -> Unit,
    onDistrictChanged: (String) -> Unit,
    onBioChanged: (String) -> Unit,
    onAvatarSelected: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) {
    // Only a signal different from the one seen on entry counts as a finished save, so the
    // initial value never pops the screen.
    val initialSaveSignal = remember { state.profileSaveSignal }
    // Keyed on the signal, the effect reruns for each new value. For example, entering with 3 and
    // a save moving it to 4 reruns the block, and 4 != 3 calls onBack.
    LaunchedEffect(state.profileSaveSignal) {
        if (state.profileSaveSignal != initialSaveSignal) onBack()
    }
    // rememberLauncherForActivityResult keeps the picker registration across recompositions, and
    // the result lambda runs once the system photo picker closes.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        // A cancelled pick returns null and uploads nothing.
        if (uri != null) onAvatarSelected(uri.toString())
    }
    // The request asks for images only, and this one lambda is passed to both the avatar and the
    // text button so they open the same picker.
    val pickAvatar = {
        avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    Scaffold(
        topBar = { BountyTopBar("编辑资料", onBack) },
        containerColor = surfaceMuted,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(Spacing.screen),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                // Clipping before clickable makes the touch ripple follow the circle, and
                // disabling clicks during an upload keeps a second pick from starting mid-upload.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(enabled = !state.isUploadingAvatar, onClick = pickAvatar),
                    contentAlignment = Alignment.Center,
                ) {
                    // ifBlank turns an empty or whitespace-only URL into null, so a blank field is
                    // passed as no URL instead of as a string.
                    ProfileAvatar(
                        avatarUrl = state.editProfileAvatarUrl.ifBlank { null },
                        nickname = state.editProfileNickname,
                        size = 84.dp,
                    )
                    // The spinner covers the avatar while the picked image is uploading.
                    if (state.isUploadingAvatar) {
                        // The overlay matches the avatar's 84.dp size and is placed after it in
                        // the Box, so it draws on top as a 35% black dimming circle.
                        Box(
                            modifier = Modifier
                                .size(84.dp)
                                .background(Color.Black.copy(alpha = 0.35f), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                }
                // This button shares the avatar's enabled rule, and its label switches to the
                // uploading text for as long as the flag is set.
                BountyTextButton(onClick = pickAvatar, enabled = !state.isUploadingAvatar) {
                    Text(if (state.isUploadingAvatar) "头像上传中" else "更换头像")
                }
            }
            SectionCard {
                // isError and supportingText both come from the same nullable error, so one value
                // from state turns the red outline and the message on or off together.
                BountyTextField(
                    value = state.editProfileNickname,
                    onValueChange = onNicknameChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = "昵称",
                    singleLine = true,
                    isError = state.editProfileNicknameError != null,
                    supportingText = state.editProfileNicknameError,
                )
                // The gender is an Int code, so the state stores the chosen GenderChoice value and
                // not the enum itself.
                GenderSelector(selected = state.editProfileGender, onSelected = onGenderChanged)
                // The birthday is free text passed on exactly as typed; nothing here parses or
                // checks it, and the placeholder only shows the expected format.
                BountyTextField(
                    value = state.editProfileBirthday,
                    onValueChange = onBirthdateChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = "生日",
                    placeholder = "例如 1998-06-18",
                    singleLine = true,
                )
                RegionFields(
                    province = state.editProfileProvince,
                    city = state.editProfileCity,
                    district = state.editProfileDistrict,
                    onProvinceChanged = onProvinceChanged,
                    onCityChanged = onCityChanged,
                    onDistrictChanged = onDistrictChanged,
                )
                // singleLine = false with minLines = 3 gives the bio a box at least three lines
                // tall that grows with longer text.
                BountyTextField(
                    value = state.editProfileBio,
                    onValueChange = onBioChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = "个人简介",
                    singleLine = false,
                    minLines = 3,
                )
            }
            BountyButton(
                onClick = onSubmit,
                modifier = Modifier.fillMaxWidth(),
                // Saving waits for a running avatar upload, so the new image id is not lost.
                enabled = !state.isSavingProfile && !state.isUploadingAvatar,
            ) {
                // While a save runs, the button is disabled and a spinner replaces its label, so a
                // second submit cannot be sent.
                if (state.isSavingProfile) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("保存", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Gender picker over [GenderChoice] (0 未设置, 1 男, 2 女); the selected chip takes its choice's
 * accent and soft container colours. Used by registration and the profile editor.
 */
@Composable
internal fun GenderSelector(
    selected: Int,
    onSelected: (Int) -> Unit,
) {
    // A caption sits above a row of chips, one chip per choice.
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        Text(text = "性别", color = mist, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // Chips follow GenderChoice declaration order. Selection compares each choice.value
            // with selected, so a value that matches no entry leaves every chip unselected.
            GenderChoice.entries.forEach { choice ->
                val isSelected = choice.value == selected
                // listOfNotNull drops a null symbol, so the text is just the label with no leading
                // space. With both present, they are joined by one space.
                Text(
                    text = listOfNotNull(choice.symbol, choice.label).joinToString(" "),
                    color = if (isSelected) choice.accent else textPrimary,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .clip(Radius.pillShape)
                        .background(if (isSelected) choice.selectedContainer else Color.Transparent)
                        .border(1.dp, if (isSelected) choice.accent else borderSubtle, Radius.pillShape)
                        .clickable { onSelected(choice.value) }
                        .padding(horizontal = Spacing.md, vertical = Spacing.xs),
                )
            }
        }
    }
}

/**
 * Province, city and district inputs, stacked; each reports its own text.
 */
@Composable
internal fun RegionFields(
    province: String,
    city: String,
    district: String,
    onProvinceChanged: (String) -> Unit,
    onCityChanged: (String) -> Unit,
    onDistrictChanged: (String) -> Unit,
) {
    // RegionFields emits no wrapper of its own, so the stacking and spacing of these three fields
    // come from the layout that calls it.
    BountyTextField(
        value = province,
        onValueChange = onProvinceChanged,
        modifier = Modifier.fillMaxWidth(),
        label = "省份",
        singleLine = true,
    )
    // City is not tied to province here. Any text is accepted and reported as it is.
    BountyTextField(
        value = city,
        onValueChange = onCityChanged,
        modifier = Modifier.fillMaxWidth(),
        label = "城市",
        singleLine = true,
    )
    // District also only reports its text, and no check across the fields links it to the city or
    // province values.
    BountyTextField(
        value = district,
        onValueChange = onDistrictChanged,
        modifier = Modifier.fillMaxWidth(),
        label = "区县",
        singleLine = true,
    )
}
