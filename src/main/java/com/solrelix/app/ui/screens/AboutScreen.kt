/*
 * Shows the app's About screen: a logo, the app name, version details and controls for downloading
 * and installing an app update. Version data comes from `state.appVersionInfo`, which may be null
 * before the server answers. Download progress comes from `installState`. The screen keeps no
 * state except its scroll position. Update, cancel and back taps go straight to the caller's
 * callbacks, and the update button's label is picked by `updateButtonText` from the install stage
 * and whether a download URL exists.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solrelix.app.BuildConfig
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.components.SectionCard
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.brandPrimarySoft
import com.solrelix.app.ui.theme.danger
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.textSecondary
import com.solrelix.app.update.AppUpdateInstallStage
import com.solrelix.app.update.AppUpdateInstallState

@Composable
fun AboutScreen(
    state: MainUiState,
    installState: AppUpdateInstallState,
    onUpdate: () -> Unit,
    onCancelUpdate: () -> Unit,
    onBack: () -> Unit,
) {
    val versionInfo = state.appVersionInfo
    // Comparing with `== true` treats a missing `versionInfo` as "no update", so the screen reads
    // as up to date until a check result arrives.
    val updateAvailable = versionInfo?.updateAvailable == true
    // A null `versionInfo` and a blank URL both give false here. That disables the update button
    // and forces its "no download address" label, whatever the install stage is.
    val updateConfigured = !versionInfo?.downloadUrl.isNullOrBlank()
    // Inside the Column, `innerPadding` is applied before `verticalScroll`, which keeps the scroll
    // viewport clear of the top bar. The `Spacing.screen` padding is applied after it, so that
    // padding scrolls along with the content.
    Scaffold(
        topBar = { BountyTopBar("关于", onBack) },
        containerColor = surfaceMuted,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(Spacing.screen),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(brandPrimarySoft, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A null content description means accessibility services skip this icon, and the
                // title text below carries the meaning instead.
                Icon(
                    imageVector = Icons.Rounded.Info,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = brandPrimary,
                )
            }
            Text(
                text = "悬赏平台",
                color = textPrimary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            SectionCard {
                // The server echoes the version the app sent; before its answer the build's own
                // version shows.
                VersionRow("当前版本", versionInfo?.currentVersion ?: BuildConfig.VERSION_NAME)
                // This row only says whether an update exists. The actual newer version number
                // appears further down, and only when an update is available.
                VersionRow(
                    "最新版本",
                    if (updateAvailable) "有可用更新" else "已是最新",
                    if (updateAvailable) brandPrimary else textPrimary,
                )
                if (state.isCheckingAppUpdate) {
                    Text("正在检查更新…", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                }
                state.appUpdateError?.let { Text(it, color = danger, style = MaterialTheme.typography.bodySmall) }
                // `updateAvailable` being true already implies `versionInfo` is non-null, but the
                // explicit check lets Kotlin smart-cast the local `val` for the property reads
                // below.
                if (updateAvailable && versionInfo != null) {
                    VersionRow("新版本", versionInfo.latestVersion, brandPrimary)
                    if (versionInfo.releaseNotes.isNotBlank()) {
                        Text(versionInfo.releaseNotes, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // While downloading, the update button is disabled and a cancel action is offered instead
                val downloading = installState.stage == AppUpdateInstallStage.Downloading
                // In the Failed and AwaitingInstallPermission stages the same `onUpdate` callback
                // fires. Only the label changes, so the caller decides what a second tap does in
                // each stage.
                Button(
                    onClick = onUpdate,
                    enabled = updateConfigured && !downloading,
                ) {
                    Text(updateButtonText(installState.stage, updateConfigured))
                }
                // The installer's progress text, and the bar once the download size is known; as
                // that text says, tapping the bar cancels the download.
                if (installState.message.isNotBlank()) {
                    Text(installState.message, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                }
                // The bar needs both a non-null progress value and the Downloading stage. A
                // progress value left over from another stage is therefore not drawn.
                installState.progress?.takeIf { downloading }?.let { progress ->
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth().clickable(onClick = onCancelUpdate),
                    )
                }
                if (downloading) {
                    TextButton(onClick = onCancelUpdate) {
                        Text("取消下载")
                    }
                }
            }
            SectionCard {
                // The raw URL is shown as is. The "-" appears only when `versionInfo` or its URL
                // is null, so a blank URL shows an empty value.
                VersionRow("下载地址", versionInfo?.downloadUrl ?: "-")
            }
        }
    }
}

/**
 * Places the label on the left in the secondary color and the value on the right in semibold.
 * `valueColor` lets callers highlight update-related values.
 */
@Composable
private fun VersionRow(label: String, value: String, valueColor: Color = textPrimary) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = valueColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The `configured` check comes first, so a missing URL overrides every stage. For example, the
 * Downloading stage with a blank URL still yields the "no download address" text. Any stage not
 * listed here falls through to the default "download and update" label.
 */
private fun updateButtonText(stage: AppUpdateInstallStage, configured: Boolean): String {
    return when {
        !configured -> "未配置下载地址"
        stage == AppUpdateInstallStage.Downloading -> "正在下载"
        stage == AppUpdateInstallStage.AwaitingInstallPermission -> "继续安装"
        stage == AppUpdateInstallStage.OpeningInstaller -> "打开安装程序"
        stage == AppUpdateInstallStage.Failed -> "重新下载"
        else -> "下载并更新"
    }
}
