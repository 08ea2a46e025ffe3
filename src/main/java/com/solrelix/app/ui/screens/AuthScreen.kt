/*
 * Renders the sign-in and registration form entirely from MainUiState and turns every edit, tab
 * tap, captcha refresh, SMS request and submit into a MainAction passed to onAction. The only
 * local state is the scroll position, the remembered decoded captcha and the avatar picker
 * launcher. The auth mode decides which rows appear: password login shows mobile and password; SMS
 * login shows mobile, image captcha and SMS code; registration shows all of these, plus the
 * strength meter, the password confirmation and the profile card. Field errors are read from
 * state.authErrors and shown under their own fields, and the submit button's busy look follows
 * isSubmittingAuth.
 */
package com.solrelix.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.rounded.AddAPhoto
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solrelix.app.ui.AuthMode
import com.solrelix.app.ui.MainAction
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.PASSWORD_MAX_LENGTH
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyOutlinedButton
import com.solrelix.app.ui.components.BountyPasswordField
import com.solrelix.app.ui.components.BountyTextButton
import com.solrelix.app.ui.components.BountyTextField
import com.solrelix.app.ui.components.PasswordStrengthIndicator
import com.solrelix.app.ui.components.SectionCard
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Sizes
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.border
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.brandPrimarySoft
import com.solrelix.app.ui.theme.goldDeep
import com.solrelix.app.ui.theme.linen
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary

/**
 * 登录 / 注册页。
 *
 * 按 [MainUiState.authMode] 显示密码登录、验证码登录或注册表单；每次输入、切换和提交都以
 * [MainAction] 回传。登录成功后的跳转由 SolreLixApp 根据 session 与 loginSuccessSignal 完成，
 * 本页不导航。
 */
@Composable
fun AuthScreen(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
) {
    // Background comes before statusBarsPadding, so the muted colour also fills the area behind
    // the status bar. Padding comes after verticalScroll, so the screen padding sits inside the
    // scrolling content and scrolls with it instead of shrinking the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(surfaceMuted)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.screen),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
    ) {
        // Heading block. Its top padding adds to the outer screen padding, which pushes the title
        // further down than the cards below it.
        Column(
            modifier = Modifier.padding(top = Spacing.xxl, bottom = Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            Text(text = "悬赏平台", color = textPrimary, style = MaterialTheme.typography.headlineMedium)
            // Only Register has its own subtitle; the two login modes share the other line.
            Text(
                text = if (state.authMode == AuthMode.Register) "注册新账号" else "登录后开始接单与发布任务",
                color = mist,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Switching tabs only sends AuthModeChanged. The screen clears no field itself; whatever
        // state still holds is shown again when the user switches back.
        AuthModeTabs(
            selected = state.authMode,
            onSelected = { onAction(MainAction.AuthModeChanged(it)) },
        )
        SectionCard {
            // isError and supportingText both come from authErrors.mobile. A single non-null
            // message therefore both colours the field and prints under it, and a null message
            // clears both.
            BountyTextField(
                value = state.mobile,
                onValueChange = { onAction(MainAction.AuthMobileChanged(it)) },
                modifier = Modifier.fillMaxWidth(),
                label = "手机号",
                placeholder = "请输入手机号",
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                isError = state.authErrors.mobile != null,
                supportingText = state.authErrors.mobile,
                leadingIcon = { Icon(Icons.Outlined.Phone, contentDescription = null) },
            )
            // The image captcha guards the SMS request, so it is shown only where a code is
            // sent: SMS sign-in and registration.
            if (state.authMode != AuthMode.Login) {
                // In both SMS login and registration the captcha row comes before the SMS row,
                // because the code is requested with the image captcha.
                AuthCaptchaRow(state = state, onAction = onAction)
                AuthSmsCodeRow(state = state, onAction = onAction)
            }
            // Together with the check above, this gives three layouts. Login shows mobile and
            // password. SmsLogin shows mobile, captcha and SMS code. Register shows mobile,
            // captcha, SMS code and password.
            if (state.authMode != AuthMode.SmsLogin) {
                AuthPasswordField(
                    value = state.password,
                    onValueChange = { onAction(MainAction.AuthPasswordChanged(it)) },
                    label = "密码",
                    error = state.authErrors.password,
                )
            }
            if (state.authMode == AuthMode.Register) {
                // Strength is computed from the raw field value on each recomposition.
                PasswordStrengthIndicator(password = state.password)
                // The confirmation goes through the same AuthPasswordField, so it has the same
                // length cap as the password. Any mismatch is reported only through
                // authErrors.passwordConfirm.
                AuthPasswordField(
                    value = state.registerPasswordConfirm,
                    onValueChange = { onAction(MainAction.RegisterPasswordConfirmChanged(it)) },
                    label = "确认密码",
                    error = state.authErrors.passwordConfirm,
                )
            }
        }
        // The profile card is a separate card below the credentials and is never composed in
        // either login mode.
        if (state.authMode == AuthMode.Register) {
            RegisterProfileCard(state = state, onAction = onAction)
        }
        // Disabling the button while isSubmittingAuth is true keeps a second SubmitAuth from being
        // sent before the first one finishes. The screen does no validation before sending.
        BountyButton(
            onClick = { onAction(MainAction.SubmitAuth) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isSubmittingAuth,
        ) {
            // While submitting, the spinner replaces the label. It is white so it stays visible on
            // the filled button.
            if (state.isSubmittingAuth) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                // Both login modes share one label; only Register differs.
                Text(
                    text = if (state.authMode == AuthMode.Register) "注册" else "登录",
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * One tab per [AuthMode], in declaration order; the selected mode gets the filled button.
 */
@Composable
private fun AuthModeTabs(
    selected: AuthMode,
    onSelected: (AuthMode) -> Unit,
) {
    // Each tab gets weight(1f), so all tabs share the row width equally, whatever the label
    // length.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The when below has no else branch. Adding an AuthMode entry therefore fails to compile
        // until it is given a label here.
        AuthMode.entries.forEach { mode ->
            val label = when (mode) {
                AuthMode.Login -> "密码登录"
                AuthMode.SmsLogin -> "验证码登录"
                AuthMode.Register -> "注册"
            }
            // Tapping the already-selected tab still calls onSelected with the same mode.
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

/**
 * Password input capped at [PASSWORD_MAX_LENGTH] characters; longer input is ignored.
 */
@Composable
private fun AuthPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    error: String?,
) {
    // A change that would exceed PASSWORD_MAX_LENGTH is dropped whole, not truncated. With the
    // field at the limit, typing one more character, or pasting a longer string, leaves the value
    // unchanged.
    BountyPasswordField(
        value = value,
        onValueChange = { if (it.length <= PASSWORD_MAX_LENGTH) onValueChange(it) },
        modifier = Modifier.fillMaxWidth(),
        label = label,
        isError = error != null,
        supportingText = error,
        leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
    )
}

/**
 * Image captcha code input beside the captcha image; tapping the image asks for a new one.
 */
@Composable
private fun AuthCaptchaRow(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
) {
    // This row and the SMS row both give their side control a fixed width of 112dp, so the text
    // fields above each other end at the same x.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No keyboard type is set, so the default text keyboard is used for the captcha code.
        BountyTextField(
            value = state.imageCaptchaCode,
            onValueChange = { onAction(MainAction.ImageCaptchaCodeChanged(it)) },
            label = "图片验证码",
            singleLine = true,
            modifier = Modifier.weight(1f),
            isError = state.authErrors.imageCaptcha != null,
            supportingText = state.authErrors.imageCaptcha,
        )
        // Decoding runs only when a new captcha arrives.
        val imageBitmap = remember(state.imageCaptchaBase64) {
            // remember is keyed on the base64 string, so recompositions caused by typing reuse the
            // decoded bitmap. A null result falls through to the tap-to-refresh text below.
            decodePasswordCaptcha(state.imageCaptchaBase64)
        }
        // clip comes before background and border, so both are rounded. clickable comes after
        // clip, so its ripple stays inside the shape. It comes before padding, so the 4dp inset is
        // tappable too. Nothing disables the click, so a refresh can be requested again while one
        // is loading.
        Box(
            modifier = Modifier
                .width(112.dp)
                .height(Sizes.field)
                .clip(Radius.smShape)
                .background(linen)
                .border(1.dp, border, Radius.smShape)
                .clickable { onAction(MainAction.RefreshImageCaptcha) }
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The three cases are checked in order: loading wins even when an older bitmap exists,
            // a decoded bitmap comes next, and otherwise a prompt to tap is shown.
            if (state.isLoadingImageCaptcha) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = goldDeep,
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
                    color = goldDeep,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * SMS code input with the send button; the button shows the resend countdown and stays disabled
 * while a request runs or the countdown is above zero.
 */
@Composable
private fun AuthSmsCodeRow(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Number keyboard is only an input hint; the value is sent as typed, with no digit
        // filter or length check.
        BountyTextField(
            value = state.verificationCode,
            onValueChange = { onAction(MainAction.VerificationCodeChanged(it)) },
            label = "短信验证码",
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f),
            isError = state.authErrors.verificationCode != null,
            supportingText = state.authErrors.verificationCode,
        )
        // Example: smsResendSeconds of 37 disables the button and shows "37s". At 0 or below it is
        // enabled again, unless a send is still running. The rule does not look at whether the
        // captcha field is filled.
        BountyOutlinedButton(
            onClick = { onAction(MainAction.SendSmsCode) },
            enabled = !state.isSendingSmsCode && state.smsResendSeconds <= 0,
            modifier = Modifier.width(112.dp),
        ) {
            Text(
                when {
                    // The sending check comes first, so while a request runs its label is shown
                    // even if a countdown value is already set.
                    state.isSendingSmsCode -> "发送中"
                    state.smsResendSeconds > 0 -> "${state.smsResendSeconds}s"
                    else -> "获取验证码"
                },
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The profile part of registration: avatar, nickname, invitation code, gender, birthday, region
 * and bio.
 */
@Composable
private fun RegisterProfileCard(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
) {
    // The launcher is registered on every composition of the card. It is launched only from the
    // avatar circle, and the Uri is kept as its string form in state.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        // A cancelled pick returns null and keeps the current avatar.
        if (uri != null) onAction(MainAction.RegisterAvatarChanged(uri.toString()))
    }
    SectionCard(title = "个人资料") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clip comes before background, so the soft fill is a circle. The whole 64dp circle is
            // the tap target for picking.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(brandPrimarySoft)
                    .clickable {
                        // ImageOnly limits the system picker to images, not videos.
                        avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                contentAlignment = Alignment.Center,
            ) {
                // A blank string means no avatar. The remove button below sends null, so both
                // paths must end in a blank registerAvatarUri for the placeholder icon to return.
                if (state.registerAvatarUri.isNotBlank()) {
                    AsyncImage(
                        model = state.registerAvatarUri,
                        contentDescription = "头像",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(Icons.Rounded.AddAPhoto, contentDescription = "选择头像", tint = brandPrimary)
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "头像（选填）", color = textPrimary, style = MaterialTheme.typography.bodyMedium)
                Text(text = "注册成功后上传", color = mist, style = MaterialTheme.typography.bodySmall)
            }
            // The remove button exists only while an avatar is set, matching the image branch
            // above.
            if (state.registerAvatarUri.isNotBlank()) {
                BountyTextButton(onClick = { onAction(MainAction.RegisterAvatarChanged(null)) }) {
                    Text("移除")
                }
            }
        }
        // Nickname, invitation code, birthday and bio are passed through unchanged: no length cap,
        // trimming or keyboard type is applied here.
        BountyTextField(
            value = state.nickname,
            onValueChange = { onAction(MainAction.RegisterNicknameChanged(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = "昵称",
            singleLine = true,
        )
        BountyTextField(
            value = state.invitationCode,
            onValueChange = { onAction(MainAction.InvitationCodeChanged(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = "邀请码（选填）",
            singleLine = true,
        )
        // The selected gender comes from state, and each pick is only reported through
        // RegisterGenderChanged.
        GenderSelector(
            selected = state.registerGender,
            onSelected = { onAction(MainAction.RegisterGenderChanged(it)) },
        )
        // The birthday is free text. The placeholder only shows the expected format; nothing here
        // parses or checks it.
        BountyTextField(
            value = state.registerBirthday,
            onValueChange = { onAction(MainAction.RegisterBirthdayChanged(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = "生日",
            placeholder = "例如 1998-06-18",
            singleLine = true,
        )
        // The three region levels are separate values with separate actions; this screen does not
        // clear city or district when the province changes.
        RegionFields(
            province = state.registerProvince,
            city = state.registerCity,
            district = state.registerDistrict,
            onProvinceChanged = { onAction(MainAction.RegisterProvinceChanged(it)) },
            onCityChanged = { onAction(MainAction.RegisterCityChanged(it)) },
            onDistrictChanged = { onAction(MainAction.RegisterDistrictChanged(it)) },
        )
        // singleLine false with minLines 3 lets the bio grow past three lines as text is added.
        BountyTextField(
            value = state.registerBio,
            onValueChange = { onAction(MainAction.RegisterBioChanged(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = "个人简介",
            singleLine = false,
            minLines = 3,
        )
    }
}
