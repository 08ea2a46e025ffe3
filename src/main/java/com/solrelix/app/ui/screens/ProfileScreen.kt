/*
 * Builds the 我的 tab from MainUiState: a gradient hero card with avatar, name, gender symbol,
 * region, invite line, bio and four counts, then three cards of menu rows, most wired straight to
 * a callback. Profile data comes from state.userProfile, and the session user fills in the id and
 * nickname before that loads. Two dialogs sit after the scrolling column. The support dialog
 * follows state.showSupportContactDialog and its callbacks. The sign-out confirmation uses a flag
 * remembered in this composable, so only this screen sets it, and every way out of the dialog
 * clears it.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Feedback
import androidx.compose.material.icons.rounded.HeadsetMic
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.BottomDock
import com.solrelix.app.ui.components.BountyOutlinedButton
import com.solrelix.app.ui.components.GenderChoice
import com.solrelix.app.ui.components.LoadingFeedback
import com.solrelix.app.ui.components.ProfileAvatar
import com.solrelix.app.ui.components.SectionCard
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.danger
import com.solrelix.app.ui.theme.dividerLine
import com.solrelix.app.ui.theme.profileHeroMid
import com.solrelix.app.ui.theme.profileHeroTop
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.textSecondary
import com.solrelix.app.ui.theme.textTertiary

/**
 * “我的”页。
 *
 * 显示当前用户的头像、昵称、性别、地区、简介、邀请码与各项计数，以及账户相关入口；
 * 粉丝 / 关注计数可点开对应列表。联系客服以对话框显示 supportContacts，退出登录先经确认
 * 对话框再调用 [onLogout]。底部停靠栏盖在本页之上，内容末尾留出它的高度。
 */
@Composable
fun ProfileScreen(
    state: MainUiState,
    onOpenProfileEditor: () -> Unit,
    onChangePassword: () -> Unit,
    onOpenWallet: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenFollowers: (Int) -> Unit,
    onOpenFollowing: (Int) -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenSupportContacts: () -> Unit,
    onDismissSupportContacts: () -> Unit,
    onLogout: () -> Unit,
) {
    // Local UI state, not part of MainUiState; remember keeps it across recompositions, and it
    // starts false each time the composable enters composition.
    val showSignOutDialog = remember { mutableStateOf(false) }
    val profile = state.userProfile
    // The session's user is the fallback until the full profile has loaded.
    val userId = profile?.id ?: state.session?.user?.id
    // Never null: a loaded profile's nickname wins, otherwise the session nickname, otherwise an
    // empty string, which the name text below turns into 未设置昵称.
    val nickname = profile?.nickname ?: state.session?.user?.nickname.orEmpty()

    // Background is applied before statusBarsPadding so the muted colour also fills behind the
    // status bar. The scroll comes before the paddings so the margins scroll with the content, and
    // the bottom padding comes from BottomDock.gap(Spacing.lg).
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(surfaceMuted)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.screen)
            .padding(top = Spacing.md, bottom = BottomDock.gap(Spacing.lg)),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
    ) {
        Text(text = "我的", color = textPrimary, style = Heading.page)
        // The gradient is drawn with the large rounded shape before the card padding, so it covers
        // the padded area too.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(profileHeroTop, profileHeroMid)), Radius.lgShape)
                .padding(Spacing.card),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProfileAvatar(
                    avatarUrl = profile?.avatarUrl,
                    nickname = nickname,
                    size = 64.dp,
                    enablePreview = true,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(Spacing.xxs),
                ) {
                    // Null when the profile is not loaded or its gender matches no GenderChoice
                    // value; then no symbol is shown.
                    val gender = GenderChoice.entries.firstOrNull { it.value == profile?.gender }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = nickname.ifBlank { "未设置昵称" },
                            color = textPrimary,
                            style = Heading.section,
                        )
                        // A choice without a symbol also draws nothing here.
                        gender?.symbol?.let { symbol ->
                            Text(text = symbol, color = gender.accent, fontWeight = FontWeight.Bold)
                        }
                    }
                    // Hidden when profileRegion returns null, for example when every part is null
                    // or blank.
                    profileRegion(profile?.region, profile?.province, profile?.city, profile?.district)?.let { region ->
                        Text(text = region, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    // The invite line appears only for a non-blank code, and SelectionContainer
                    // lets the user select and copy it.
                    profile?.inviteCode?.takeIf { it.isNotBlank() }?.let { code ->
                        SelectionContainer {
                            Text(
                                text = "邀请码 $code · 已邀请 ${profile.invitedCount} 人",
                                color = textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                BountyOutlinedButton(onClick = onOpenProfileEditor, compact = true) {
                    Text("编辑资料")
                }
            }
            // A null or blank bio shows the placeholder, and the same check picks the dimmer
            // tertiary colour for it.
            Text(
                text = profile?.bio?.takeIf { it.isNotBlank() } ?: "这个人还没有写简介",
                color = if (profile?.bio.isNullOrBlank()) textTertiary else textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Four equal-weight cells. Followers and following become tappable once any user id is
            // known, from the profile or the session, even before the counts themselves load.
            Row(modifier = Modifier.fillMaxWidth()) {
                ProfileCount("发布", profile?.publishedCount, Modifier.weight(1f))
                ProfileCount("接单", profile?.claimedCount, Modifier.weight(1f))
                ProfileCount(
                    "粉丝",
                    profile?.followerCount,
                    Modifier.weight(1f),
                    onClick = userId?.let { id -> { onOpenFollowers(id) } },
                )
                ProfileCount(
                    "关注",
                    profile?.followingCount,
                    Modifier.weight(1f),
                    onClick = userId?.let { id -> { onOpenFollowing(id) } },
                )
            }
            // Shown only for the first load; a reload while a profile is already held keeps
            // showing the old data without the indicator.
            if (state.isLoadingProfile && profile == null) {
                LoadingFeedback(modifier = Modifier.fillMaxWidth(), label = "正在加载资料…")
            }
        }
        // Within each card, dividers go only between rows, never after the last one.
        SectionCard {
            Column {
                ProfileMenuRow(Icons.Rounded.AccountBalanceWallet, "我的钱包", onOpenWallet)
                ProfileMenuDivider()
                ProfileMenuRow(Icons.Rounded.FavoriteBorder, "我的收藏", onOpenFavorites)
                ProfileMenuDivider()
                ProfileMenuRow(Icons.Rounded.Lock, "修改密码", onChangePassword)
            }
        }
        SectionCard {
            Column {
                ProfileMenuRow(Icons.Rounded.Feedback, "意见反馈", onOpenFeedback)
                ProfileMenuDivider()
                ProfileMenuRow(Icons.Rounded.HeadsetMic, "联系客服", onOpenSupportContacts)
                ProfileMenuDivider()
                ProfileMenuRow(Icons.Rounded.Info, "关于", onOpenAbout)
            }
        }
        SectionCard {
            // The click goes through SignOutDialogOpener, which is built with the remembered flag.
            // The confirmation below is shown only while that flag is true.
            ProfileMenuRow(
                icon = Icons.AutoMirrored.Rounded.Logout,
                label = "退出登录",
                onClick = SignOutDialogOpener(showSignOutDialog),
                tint = danger,
            )
        }
    }

    // Unlike sign-out, this dialog's visibility lives in MainUiState, so opening and closing go
    // through onOpenSupportContacts and onDismissSupportContacts.
    if (state.showSupportContactDialog) {
        SupportContactsDialog(state = state, onDismiss = onDismissSupportContacts)
    }
    if (showSignOutDialog.value) {
        // Tapping outside, 取消 and 退出 all clear the flag. Only 退出 then calls onLogout, after the
        // flag is already false.
        AlertDialog(
            onDismissRequest = { showSignOutDialog.value = false },
            title = { Text("退出登录", style = Heading.sm) },
            text = { Text("确定要退出当前账号吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showSignOutDialog.value = false
                    onLogout()
                }) {
                    Text("退出", color = danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { showSignOutDialog.value = false }) {
                    Text("取消")
                }
            },
        )
    }
}

/**
 * A count with its label; a null count (profile not loaded) shows "-". With [onClick] the cell
 * is tappable.
 */
@Composable
private fun ProfileCount(
    label: String,
    count: Int?,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // Clipping before clickable keeps the press ripple inside the small rounded shape. The
    // vertical padding comes after clickable so it is part of the tap target, and without onClick
    // the cell adds no click handling at all.
    Column(
        modifier = modifier
            .clip(Radius.smShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = Spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null count, meaning the profile is not loaded yet, renders as "-" rather than 0.
        Text(
            text = count?.toString() ?: "-",
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(text = label, color = textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * One full-width tappable menu row with a leading icon, a label and a trailing arrow. Passing
 * danger as the tint also turns the label danger-coloured; any other tint leaves the label in the
 * primary text colour.
 */
@Composable
private fun ProfileMenuRow(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    tint: Color = brandPrimary,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons have a null contentDescription, so accessibility services read only the label
        // text.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (tint == danger) danger else textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = textTertiary)
    }
}

@Composable
private fun ProfileMenuDivider() {
    HorizontalDivider(color = dividerLine)
}

/**
 * The support contacts held in state: a spinner while loading, the error if loading failed, or
 * each contact text (selectable, so it can be copied).
 */
@Composable
private fun SupportContactsDialog(
    state: MainUiState,
    onDismiss: () -> Unit,
) {
    // Only a 关闭 button is offered; it and tapping outside both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("联系客服", style = Heading.sm) },
        text = {
            Box(modifier = Modifier.fillMaxWidth()) {
                // Checked in this order: loading wins over a held error, and an error wins over an
                // empty list. So a spinner hides a previous error while contacts reload.
                when {
                    state.isLoadingSupportContacts -> CircularProgressIndicator(
                        modifier = Modifier
                            .size(24.dp)
                            .align(Alignment.Center),
                        strokeWidth = 2.dp,
                    )

                    state.supportContactsError != null -> Text(state.supportContactsError, color = danger)

                    // An empty list with no error and no load in progress shows this placeholder
                    // instead of a blank dialog.
                    state.supportContacts.isEmpty() -> Text("暂无客服联系方式", color = textTertiary)

                    else -> SelectionContainer {
                        Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                            state.supportContacts.forEach { contact ->
                                Text(text = contact.content, color = textPrimary)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("关闭")
            }
        },
    )
}

/**
 * The server's region text when present, otherwise province, city and district joined; null when
 * all are blank.
 */
private fun profileRegion(region: String?, province: String?, city: String?, district: String?): String? {
    // A non-blank region wins even when province, city or district are also set.
    if (!region.isNullOrBlank()) return region
    // Nulls are dropped, then blanks, and the rest are joined with spaces. For example, province
    // "广东", city "深圳" and a blank district give "广东 深圳". When all are null or blank the join
    // yields "" and ifBlank turns it into null.
    return listOfNotNull(province, city, district)
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .ifBlank { null }
}
