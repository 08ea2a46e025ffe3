/*
 * Renders the change-password screen as a view over MainUiState: every field value, error message,
 * loading flag and countdown is read from state, and each edit or tap goes back as a MainAction
 * through onAction or through the handler objects built from it. ChangePasswordScreen stacks a top
 * bar, a verification card, a new-password card and a submit button. The verification card shows
 * either the old-password field or the image-captcha and SMS-code rows, depending on
 * passwordVerificationMode. A success-signal snapshot taken on first composition decides when
 * onPasswordChanged runs. Two helpers at the end decode the base64 captcha image and mask the
 * phone number.
 */
package com.solrelix.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solrelix.app.ui.MainAction
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.PASSWORD_MAX_LENGTH
import com.solrelix.app.ui.PasswordVerificationMode
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyOutlinedButton
import com.solrelix.app.ui.components.BountyPasswordField
import com.solrelix.app.ui.components.BountyTextField
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.components.PasswordStrengthIndicator
import com.solrelix.app.ui.components.bountyButtonColors
import com.solrelix.app.ui.theme.border
import com.solrelix.app.ui.theme.GoldDeep
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.Linen
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Sizes
import com.solrelix.app.ui.theme.WarmWhite

/**
 * 修改密码页。
 *
 * 页面只负责展示和把输入/选择以 [MainAction] 回传。
 */
@Composable
fun ChangePasswordScreen(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    onBack: () -> Unit,
    onPasswordChanged: () -> Unit,
) {
    // 仅在“提交成功信号”与进入页面时的值不同时才触发 onPasswordChanged，
    // 避免把初始值当成一次成功。
    val initialSuccessSignal = remember { state.passwordChangeSuccessSignal }
    LaunchedEffect(state.passwordChangeSuccessSignal) {
        // The effect restarts whenever the signal value changes, and it also runs once on entry.
        // On entry the value equals the remembered snapshot, so nothing fires; any later different
        // value, such as a counter moving from 3 to 4, calls onPasswordChanged once for that
        // change.
        if (state.passwordChangeSuccessSignal != initialSuccessSignal) {
            onPasswordChanged()
        }
    }

    // The outer column does not scroll, so the top bar stays fixed while the inner column below it
    // scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WarmWhite),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChangePasswordTopBar(onBack = onBack)
        // verticalScroll is applied before padding, so the 18dp inset lies inside the scrollable
        // content rather than around the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // 验证方式 + 校验材料
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = Radius.mdShape,
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            ) {
                // The border is drawn on the inner column with the same shape as the card, so the
                // outline follows the rounded corners; the card's own elevation is zero.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, border, Radius.mdShape)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "选择验证方式",
                        color = ink,
                        style = Heading.section,
                    )
                    // The handler object built from onAction receives the chosen mode; switching
                    // modes only changes state, and the branch below follows on the next
                    // composition.
                    VerificationModeTabs(
                        selected = state.passwordVerificationMode,
                        onSelected = PasswordVerificationModeHandler(onAction),
                    )
                    // Only the exact OldPassword mode shows the old-password field; any other mode
                    // falls into the SMS branch.
                    if (state.passwordVerificationMode == PasswordVerificationMode.OldPassword) {
                        // No maxLength is passed here, so this field uses PasswordField's default
                        // limit of 50 characters.
                        PasswordField(
                            value = state.changeOldPassword,
                            onValueChange = OldPasswordHandler(onAction),
                            label = "旧密码",
                            placeholder = "输入当前登录密码",
                            error = state.changePasswordErrors.oldPassword,
                        )
                    } else {
                        val profile = state.userProfile
                        // The profile's number is preferred; state.mobile is used when there is no
                        // profile or the profile has no number, and maskedMobile still handles a
                        // null result.
                        val mobile = profile?.mobile ?: state.mobile
                        Text(
                            text = "验证码将发送至 ${maskedMobile(mobile)}",
                            color = mist,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Both rows read their values, errors and flags directly from the whole
                        // state and report edits through onAction.
                        PasswordCaptchaRow(state = state, onAction = onAction)
                        PasswordSmsCodeRow(state = state, onAction = onAction)
                    }
                }
            }

            // 新密码
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = Radius.mdShape,
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, border, Radius.mdShape)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "设置新密码",
                        color = ink,
                        style = Heading.section,
                    )
                    // The new and confirm fields share PASSWORD_MAX_LENGTH, so an edit longer than
                    // that limit is rejected in PasswordField rather than sent as an action.
                    PasswordField(
                        value = state.changeNewPassword,
                        onValueChange = NewPasswordHandler(onAction),
                        label = "新密码",
                        placeholder = "8-16 位，包含字母和数字",
                        maxLength = PASSWORD_MAX_LENGTH,
                        error = state.changePasswordErrors.newPassword,
                    )
                    // The indicator is recomputed from the current new-password text on every
                    // recomposition; it does not affect whether submit is enabled.
                    PasswordStrengthIndicator(password = state.changeNewPassword)
                    PasswordField(
                        value = state.changeNewPasswordConfirm,
                        onValueChange = ConfirmPasswordHandler(onAction),
                        label = "确认新密码",
                        placeholder = "再次输入新密码",
                        maxLength = PASSWORD_MAX_LENGTH,
                        error = state.changePasswordErrors.newPasswordConfirm,
                    )
                    Text(
                        text = "修改成功后，当前账号在所有设备上的登录状态都会失效。",
                        color = mist,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Submit is disabled while a submission is in flight and also while an SMS code is
            // being sent, so the two requests never overlap from this screen. Field errors do not
            // disable it; validation results arrive back through changePasswordErrors.
            BountyButton(
                onClick = { onAction(MainAction.SubmitPasswordChange) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSubmittingPasswordChange && !state.isSendingChangeSmsCode,
                colors = bountyButtonColors(GoldDeep),
            ) {
                // The spinner replaces the label only during submission; while only an SMS send is
                // in progress, the button is disabled but still shows its text.
                if (state.isSubmittingPasswordChange) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("确认修改", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun VerificationModeTabs(
    selected: PasswordVerificationMode,
    onSelected: (PasswordVerificationMode) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each mode gets a button, and all of them have weight 1, so they split the row width
        // equally. The selected one is drawn filled and the rest outlined. Tapping the already
        // selected mode still calls onSelected.
        PasswordVerificationMode.entries.forEach { mode ->
            val label = when (mode) {
                // Only OldPassword gets its own label; every other entry is labelled as the
                // SMS-code option.
                PasswordVerificationMode.OldPassword -> "旧密码验证"
                else -> "手机验证码"
            }
            if (mode == selected) {
                BountyButton(
                    onClick = { onSelected(mode) },
                    modifier = Modifier.weight(1f),
                    compact = true,
                ) { Text(label) }
            } else {
                BountyOutlinedButton(
                    onClick = { onSelected(mode) },
                    modifier = Modifier.weight(1f),
                    compact = true,
                ) { Text(label) }
            }
        }
    }
}

@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    maxLength: Int = 50,
    error: String? = null,
) {
    // An edit longer than maxLength is dropped as a whole, not truncated. With a limit of 16,
    // pasting 20 characters leaves the previous value unchanged. A non-null error both flags the
    // field and becomes its supporting text.
    BountyPasswordField(
        value = value,
        onValueChange = { if (it.length <= maxLength) onValueChange(it) },
        modifier = Modifier.fillMaxWidth(),
        label = label,
        placeholder = placeholder,
        isError = error != null,
        supportingText = error,
        leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
    )
}

@Composable
private fun PasswordCaptchaRow(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The numeric keyboard type only changes the keyboard offered; the entered text is passed
        // on unfiltered.
        BountyTextField(
            value = state.changeImageCaptchaCode,
            onValueChange = { onAction(MainAction.ChangeImageCaptchaCodeChanged(it)) },
            label = "图片验证码",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f),
            isError = state.changePasswordErrors.imageCaptcha != null,
            supportingText = state.changePasswordErrors.imageCaptcha,
        )
        // Keyed on the base64 string, decoding runs again only when a new captcha arrives, not on
        // each recomposition caused by typing.
        val imageBitmap = remember(state.changeImageCaptchaBase64) {
            decodePasswordCaptcha(state.changeImageCaptchaBase64)
        }
        // The whole 112dp box is the refresh target, so tapping the image, the spinner or the
        // fallback text all request a new captcha.
        Box(
            modifier = Modifier
                .width(112.dp)
                .height(Sizes.field)
                .clip(Radius.smShape)
                .background(Linen)
                .border(1.dp, border, Radius.smShape)
                .clickable { onAction(MainAction.RefreshChangeImageCaptcha) }
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The loading flag takes priority over an image that is already decoded, so the old
            // captcha is hidden during a refresh. The fallback text appears when decoding yields
            // null.
            if (state.isLoadingChangeImageCaptcha) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = GoldDeep,
                    strokeWidth = 2.dp,
                )
            } else if (imageBitmap != null) {
                Image(
                    bitmap = imageBitmap.asImageBitmap(),
                    contentDescription = "图片验证码",
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Text(
                    text = "点击刷新",
                    color = GoldDeep,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

@Composable
private fun PasswordSmsCodeRow(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BountyTextField(
            value = state.changeSmsCode,
            onValueChange = { onAction(MainAction.ChangeSmsCodeChanged(it)) },
            label = "手机验证码",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f),
            isError = state.changePasswordErrors.smsCode != null,
            supportingText = state.changePasswordErrors.smsCode,
            leadingIcon = { Icon(Icons.Outlined.Phone, contentDescription = null) },
        )
        // Sending is allowed only when no send is in progress and the resend countdown has reached
        // zero or below.
        BountyOutlinedButton(
            onClick = { onAction(MainAction.SendChangeSmsCode) },
            enabled = !state.isSendingChangeSmsCode && state.changeSmsResendSeconds <= 0,
            modifier = Modifier.width(112.dp),
        ) {
            // The label checks the sending flag first, then the countdown: a value of 42 shows
            // "42s", and 0 or less shows the default prompt.
            Text(
                when {
                    state.isSendingChangeSmsCode -> "发送中"
                    state.changeSmsResendSeconds > 0 -> "${state.changeSmsResendSeconds}s"
                    else -> "获取验证码"
                },
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun ChangePasswordTopBar(onBack: () -> Unit) {
    BountyTopBar(
        title = "修改密码",
        onBack = onBack,
    )
}

/**
 * Returns null instead of throwing for any input that cannot be turned into an image.
 */
internal fun decodePasswordCaptcha(imageBase64: String): Bitmap? {
    return runCatching {
        // Base64.decode throws IllegalArgumentException on malformed input, and runCatching turns
        // that into null.
        val bytes = Base64.decode(imageBase64, Base64.DEFAULT)
        // BitmapFactory returns null when the bytes are not a decodable image, so a null can come
        // from either step.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}

private fun maskedMobile(mobile: String?): String {
    // A null number is treated as an empty string, and surrounding whitespace is removed before
    // its length is measured.
    val trimmed = mobile.orEmpty().trim()
    // A blank value is replaced with the fixed bound-number label. Any shorter non-blank value,
    // such as "12345", is shown unmasked.
    if (trimmed.length < 7) return if (trimmed.isBlank()) "已绑定手机号" else trimmed
    // The first three and last four characters are kept around four asterisks, so "12345678901"
    // becomes "123****8901". Inputs of exactly seven characters keep every character.
    return "${trimmed.take(3)}****${trimmed.takeLast(4)}"
}
