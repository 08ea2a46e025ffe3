/*
 * Draws the app shell from one immutable MainUiState and reports user and system events back
 * through onAction as MainAction values. SolreLixApp owns the nav controller, snackbar host and
 * update installer, and runs side effects that each key on one state field: forced updates,
 * external checkout, notices, login redirects and lifecycle-driven refreshes. It then lays out a
 * Scaffold holding the NavHost, a network banner and the floating bottom dock. BottomDockBar,
 * PublishNavButton and BottomNavItem build that dock. Its measured height is written to
 * BottomDock.height, which the snackbar and banner offsets read.
 */
package com.solrelix.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Assignment
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.solrelix.app.BuildConfig
import com.solrelix.app.ui.components.BottomDock
import com.solrelix.app.ui.components.bountyDialogProperties
import com.solrelix.app.ui.components.pressableControl
import com.solrelix.app.ui.components.rememberSelectionHaptic
import com.solrelix.app.ui.theme.BrandPrimary
import com.solrelix.app.ui.theme.BrandPrimaryDeep
import com.solrelix.app.ui.theme.Elevation
import com.solrelix.app.ui.theme.Motion
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.Success
import com.solrelix.app.ui.theme.surfaceBase
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.TextPrimary
import com.solrelix.app.ui.theme.textTertiary
import com.solrelix.app.ui.theme.TextTertiary
import com.solrelix.app.update.AppUpdateInstallStage
import com.solrelix.app.update.AppUpdateInstallState
import com.solrelix.app.update.AppUpdateInstaller

/**
 * Fixed diameter of the centre publish button. It gets no weight, so the four tab items split the
 * rest of the dock width.
 */
private val PublishButtonSize = 46.dp

/**
 * Most effects act once on a state field and then send an action, so the caller's reducer can
 * clear or advance that field. Without that, the same field would keep the effect's result on
 * screen or stop it from firing again for an equal value.
 */
@Composable
fun SolreLixApp(
    state: MainUiState,
    onAction: (MainAction) -> Unit
) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val snackbarHostState = remember { SnackbarHostState() }
    // Kept as a MutableState object, not only a delegated var, so the same holder can be passed to
    // AppNavGraph. Screens there then read the same install progress that the dialogs here show.
    val updateInstallStateHolder = remember { mutableStateOf(AppUpdateInstallState()) }
    var updateInstallState by updateInstallStateHolder
    // Keyed on the application context, so one installer lives for as long as that context stays
    // the same. Its callback replaces updateInstallState, which recomposes the forced-update
    // dialog and anything reading the holder.
    val updateInstaller = remember(context.applicationContext) {
        AppUpdateInstaller(context.applicationContext) { updateInstallState = it }
    }
    // The lifecycle observer is created once per lifecycleOwner. This lets it read the latest
    // stage instead of the stage captured when it was registered.
    val currentUpdateInstallStage by rememberUpdatedState(updateInstallState.stage)
    // Returns Offset.Zero, so it consumes nothing and scrolling behaves as before. Only scrolls
    // from a user drag clear focus, which hides the keyboard; scrolls from other sources leave
    // focus in place.
    val keyboardDismissOnDrag = remember(focusManager) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (source == NestedScrollSource.Drag) {
                    focusManager.clearFocus()
                }
                return Offset.Zero
            }
        }
    }
    // destination.route is the route pattern, such as "detail/{taskId}", not the filled-in path.
    // That is why the route lists below compare against patterns.
    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = currentBackStackEntry?.destination?.route

    // Closes the installer when this composable leaves composition or when a new installer
    // instance replaces it.
    DisposableEffect(updateInstaller) {
        onDispose {
            updateInstaller.close()
        }
    }

    // Runs once per installer and passes the running version name to the installer.
    LaunchedEffect(updateInstaller) {
        updateInstaller.cleanupInstalledVersion(BuildConfig.VERSION_NAME)
    }

    // Only version info flagged forceUpdate counts. While this is null there is no auto-download
    // and no blocking dialog, and dialog notices can show again.
    val forcedUpdateInfo = state.appVersionInfo?.takeIf { it.forceUpdate }
    val downloadUrl = forcedUpdateInfo?.downloadUrl
    val targetVersion = forcedUpdateInfo?.latestVersion
    // Keyed on version and URL, so the download starts once per distinct target and starts again
    // if the server sends a different URL. If either value is null, nothing starts.
    LaunchedEffect(targetVersion, downloadUrl) {
        val versionInfo = forcedUpdateInfo ?: return@LaunchedEffect
        val url = versionInfo.downloadUrl ?: return@LaunchedEffect
        updateInstaller.start(
            version = versionInfo.latestVersion,
            downloadUrl = url
        )
    }

    // Each new non-null checkout URL is opened with ACTION_VIEW once. The finally block always
    // reports ExternalCheckoutOpened with whether startActivity threw, so the reducer can clear
    // the URL. On failure a notice is sent first.
    LaunchedEffect(state.externalCheckoutUrl) {
        val checkoutUrl = state.externalCheckoutUrl ?: return@LaunchedEffect
        var opened = true
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)))
        } catch (e: Exception) {
            opened = false
            onAction(MainAction.ShowNotice("无法打开支付页面，请检查浏览器设置"))
        } finally {
            onAction(MainAction.ExternalCheckoutOpened(opened))
        }
    }

    // Same reason as the update stage: the observer below outlives many recompositions and needs
    // the current ids, not the ids from when it was created.
    val currentExternalPaymentTaskId by rememberUpdatedState(state.externalPaymentTaskId)
    val currentExternalRechargeOrderId by rememberUpdatedState(state.externalRechargeOrderId)
    DisposableEffect(lifecycleOwner) {
        // Pending external payments are only re-checked after the app has been in the background.
        var shouldRefreshExternalStatus = false
        // ON_PAUSE arms the flag. ON_RESUME always sends AppResumed and resumes an install that
        // was waiting on install permission. Only a resume that follows a pause refreshes payment
        // status. Example: the first resume after launch finds the flag false and does nothing
        // more. After leaving for the browser and coming back, both statuses are refreshed once
        // and the flag is reset.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> shouldRefreshExternalStatus = true
                Lifecycle.Event.ON_RESUME -> {
                    onAction(MainAction.AppResumed)
                    if (currentUpdateInstallStage == AppUpdateInstallStage.AwaitingInstallPermission) {
                        updateInstaller.resumePendingInstall()
                    }
                    if (shouldRefreshExternalStatus) {
                        shouldRefreshExternalStatus = false
                        // Task payment and recharge order are checked independently. If both ids
                        // are set, one resume sends both refresh actions.
                        currentExternalPaymentTaskId?.let { taskId ->
                            onAction(MainAction.RefreshExternalPaymentStatus(taskId))
                        }
                        currentExternalRechargeOrderId?.let { orderId ->
                            onAction(MainAction.RefreshExternalRechargeStatus(orderId))
                        }
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Banner notices go to the snackbar. showSnackbar suspends until the snackbar is dismissed or
    // times out, and only then is ClearNotice sent. If the notice changes first, the effect
    // restarts and the old showSnackbar is cancelled, which dismisses it. Dialog-level notices are
    // left in state for the dialog below to clear.
    LaunchedEffect(state.notice) {
        val notice = state.notice ?: return@LaunchedEffect
        if (notice.level == NoticeLevel.Banner) {
            snackbarHostState.showSnackbar(notice.message)
            onAction(MainAction.ClearNotice)
        }
    }

    // Dialog notices are held back while a forced update dialog is up, so the two never stack. The
    // notice stays in state and appears once the forced update info is gone.
    state.notice
        ?.takeIf { it.level == NoticeLevel.Dialog && forcedUpdateInfo == null }
        ?.let { notice ->
            AlertDialog(
                onDismissRequest = { onAction(MainAction.ClearNotice) },
                confirmButton = {
                    if (notice.action == NoticeAction.GoLogin) {
                        // For a GoLogin notice the confirm button clears the notice, then opens
                        // auth. launchSingleTop stops a second auth entry from being pushed when
                        // auth is already on top.
                        TextButton(
                            onClick = {
                                onAction(MainAction.ClearNotice)
                                navController.navigate("auth") {
                                    launchSingleTop = true
                                }
                            }
                        ) {
                            Text("确定")
                        }
                    } else {
                        TextButton(
                            onClick = { onAction(MainAction.ClearNotice) }
                        ) {
                            Text("好的")
                        }
                    }
                },
                dismissButton = if (notice.action == NoticeAction.GoLogin) {
                    {
                        TextButton(
                            onClick = { onAction(MainAction.ClearNotice) }
                        ) {
                            Text("取消")
                        }
                    }
                } else {
                    null
                },
                title = notice.title?.let { { Text(it) } },
                text = {
                    Text(
                        text = notice.message,
                        color = textPrimary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                },
                containerColor = surfaceBase,
                properties = bountyDialogProperties
            )
        }

    // onDismissRequest does nothing and DialogProperties turn off back and outside-tap dismissal.
    // The dialog therefore stays until state stops flagging a forced update. The button restarts
    // the download and is disabled while a download runs or when no URL exists.
    forcedUpdateInfo?.let { versionInfo ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        versionInfo.downloadUrl?.let { url ->
                            updateInstaller.start(versionInfo.latestVersion, url)
                        }
                    },
                    enabled = versionInfo.downloadUrl != null &&
                        updateInstallState.stage != AppUpdateInstallStage.Downloading
                ) {
                    Text(
                        if (updateInstallState.stage == AppUpdateInstallStage.Downloading) "下载中…" else "立即更新"
                    )
                }
            },
            title = { Text("发现新版本") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "当前版本 ${versionInfo.currentVersion} 低于最低支持版本 ${versionInfo.minimumSupportedVersion}，请更新至 ${versionInfo.latestVersion} 后继续使用。",
                        color = textPrimary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    if (versionInfo.releaseNotes.isNotBlank()) {
                        Text(
                            text = versionInfo.releaseNotes,
                            color = textTertiary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // A non-blank message from the installer takes priority. Otherwise the text
                    // depends on whether a download URL is configured.
                    Text(
                        text = updateInstallState.message.ifBlank {
                            versionInfo.downloadUrl?.let { "即将自动下载安装包。" }
                                ?: "服务端尚未配置安装包地址，请联系管理员。"
                        },
                        color = textTertiary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            },
            containerColor = surfaceBase,
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        )
    }

    // When the restored banner appears, any visible snackbar is dismissed, since both sit at the
    // bottom of the screen.
    LaunchedEffect(state.showNetworkRestoredBanner) {
        if (state.showNetworkRestoredBanner) {
            snackbarHostState.currentSnackbarData?.dismiss()
        }
    }

    // The key is a boolean, so this runs only when a session appears or disappears, not when the
    // session object changes. After login on the auth screen it opens the square and pops auth
    // inclusively, so back does not return to the login form.
    LaunchedEffect(state.session != null) {
        if (state.session != null && currentRoute == "auth") {
            navController.navigate(MainTab.Square.route) {
                popUpTo("auth") { inclusive = true }
            }
        }
    }

    // loginSuccessSignal works as a counter: each increment reruns the effect, and the > 0 check
    // skips the initial value. The current route is popped inclusively, or the whole graph when no
    // route is known, so the square becomes the root entry.
    LaunchedEffect(state.loginSuccessSignal) {
        if (state.loginSuccessSignal > 0) {
            navController.navigate(MainTab.Square.route) {
                if (currentRoute != null) {
                    popUpTo(currentRoute) { inclusive = true }
                } else {
                    popUpTo(navController.graph.id) { inclusive = true }
                }
                launchSingleTop = true
            }
        }
    }

    // Reports every route pattern change, including the initial null before the graph has a
    // destination.
    LaunchedEffect(currentRoute) {
        onAction(MainAction.ScreenChanged(currentRoute))
    }

    // The dock is hidden on these route patterns. A null route is not in the list, so the dock
    // shows before navigation has resolved a destination.
    val showBottomDock = currentRoute !in listOf(
        "auth",
        "detail/{taskId}",
        "published_detail/{taskId}",
        "published_edit/{taskId}",
        "published_subtasks/{taskId}/{status}",
        "submit_subtask/{subTaskId}",
        "wallet_detail",
        "wallet_bills",
        "favorites",
        "task_search",
        "published_search",
        "orders_search",
        "user/{userId}",
        "relations/{userId}/{type}",
        "feedback",
        "change_password",
        "about",
        MainTab.Publish.route,
        "profile_edit"
    )
    val density = LocalDensity.current
    // Bottom navigation bar inset, used to keep the snackbar offset from counting that inset
    // twice.
    val navigationBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // BottomDock.height already includes the dock's navigation bar padding, so the inset is
    // subtracted and the result coerced to at least zero. Example: a measured dock of 80dp with a
    // 24dp bar gives 56dp of extra snackbar padding. Without the dock the padding is 0dp.
    Scaffold(
        snackbarHost = {
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.padding(
                    bottom = if (showBottomDock) {
                        (BottomDock.height - navigationBarBottom).coerceAtLeast(0.dp)
                    } else {
                        0.dp
                    }
                )
            )
        },
        containerColor = Color.Transparent
    ) { innerPadding ->
        val hideScaffoldPaddingOnRoute = when (currentRoute) {
            "published_search",
            "task_search",
            "orders_search",
            MainTab.Publish.route,
            "published_edit/{taskId}",
            "detail/{taskId}",
            "published_detail/{taskId}" -> true
            else -> false
        }
        // When the dock shows, content gets no padding because the dock floats over it. The listed
        // full-bleed routes also get none, and every other route gets only the Scaffold's bottom
        // padding. Top padding is never applied here.
        val appContentPadding = when {
            showBottomDock -> PaddingValues(0.dp)
            hideScaffoldPaddingOnRoute -> {
                PaddingValues(0.dp)
            }
            else -> PaddingValues(bottom = innerPadding.calculateBottomPadding())
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(surfaceMuted)
                .nestedScroll(keyboardDismissOnDrag)
                .padding(appContentPadding)
        ) {
            // The start destination is picked from whether a session exists. Later login and
            // logout moves are handled by the effects above, not here.
            NavHost(
                navController = navController,
                startDestination = if (state.session == null) "auth" else MainTab.Square.route,
                enterTransition = { fadeIn() },
                exitTransition = { fadeOut() },
                popEnterTransition = { fadeIn() },
                popExitTransition = { fadeOut() },
                modifier = Modifier.fillMaxSize()
            ) {
                // AppNavGraph returns a builder that is applied to this NavGraphBuilder. It
                // receives the shared holder and installer so nav screens work with the same
                // update state as this shell.
                AppNavGraph(state, onAction, navController, updateInstallStateHolder, updateInstaller)(this)
            }

            // Shown both for the restored notice and while offline. If both hold, the restored
            // text and Success color win. The banner is lifted by the dock's measured height while
            // the dock is visible.
            if (state.showNetworkRestoredBanner || state.isNetworkAvailable == false) {
                val isRestoredBanner = state.showNetworkRestoredBanner
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(bottom = if (showBottomDock) BottomDock.height else 0.dp)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    shape = Radius.smShape,
                    color = if (isRestoredBanner) Success else TextPrimary,
                    contentColor = Color.White,
                    tonalElevation = 0.dp,
                    shadowElevation = 6.dp
                ) {
                    Text(
                        text = if (isRestoredBanner) "网络已恢复" else "网络不可用，请检查网络连接",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Each tab pops back to the square while saving state and restores the target's saved
            // state. Tabs therefore keep their own back stacks, the square stays at the bottom,
            // and tapping the current tab adds no copy.
            if (showBottomDock) {
                BottomDockBar(
                    currentRoute = currentRoute,
                    onNavigate = { route ->
                        navController.navigate(route) {
                            popUpTo(MainTab.Square.route) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .onSizeChanged {
                            // The measured dock height is written back to BottomDock.height so the
                            // snackbar and network banner offsets follow the dock's real size,
                            // including its navigation bar padding.
                            BottomDock.height = with(density) { it.height.toDp() }
                        }
                )
            }
        }
    }
}

/**
 * Haptic feedback fires only when the tapped route differs from the current one. Tapping the
 * active tab still calls onNavigate, which single-top navigation absorbs.
 */
@Composable
private fun BottomDockBar(
    currentRoute: String?,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val selectionHaptic = rememberSelectionHaptic()
    val onTabClick: (String) -> Unit = { route ->
        if (route != currentRoute) {
            selectionHaptic()
        }
        onNavigate(route)
    }

    // Order matters: navigationBarsPadding sits outside the pill, so the pill floats above the
    // system bar while the measured height still includes it. The shadow is drawn before clip, so
    // it is not clipped away.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = Spacing.lg, vertical = Spacing.xs)
            .shadow(Elevation.floating, shape = Radius.pillShape, clip = false)
            .clip(Radius.pillShape)
            .background(surfaceBase)
            .padding(horizontal = Spacing.sm, vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The four tab items take equal weight and the publish button keeps its fixed size in the
        // middle. Each selected flag compares the current route with that tab's route.
        BottomNavItem(
            label = MainTab.Square.label,
            selected = currentRoute == MainTab.Square.route,
            icon = Icons.Rounded.Home,
            onClick = { onTabClick(MainTab.Square.route) },
            modifier = Modifier.weight(1f)
        )
        BottomNavItem(
            label = MainTab.Published.label,
            selected = currentRoute == MainTab.Published.route,
            icon = Icons.AutoMirrored.Rounded.Assignment,
            onClick = { onTabClick(MainTab.Published.route) },
            modifier = Modifier.weight(1f)
        )
        // The publish button shows no selected state, because its route is in the hidden-dock list
        // and the dock is gone while it is open.
        PublishNavButton(onClick = { onTabClick(MainTab.Publish.route) })
        BottomNavItem(
            label = MainTab.Orders.label,
            selected = currentRoute == MainTab.Orders.route,
            icon = Icons.AutoMirrored.Rounded.ReceiptLong,
            onClick = { onTabClick(MainTab.Orders.route) },
            modifier = Modifier.weight(1f)
        )
        BottomNavItem(
            label = MainTab.Profile.label,
            selected = currentRoute == MainTab.Profile.route,
            icon = Icons.Rounded.AccountCircle,
            onClick = { onTabClick(MainTab.Profile.route) },
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * A round gradient button with only an icon. The icon's contentDescription supplies the tab label
 * for accessibility, since no text is drawn.
 */
@Composable
private fun PublishNavButton(
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(PublishButtonSize)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(BrandPrimary, BrandPrimaryDeep)
                )
            )
            .pressableControl(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = MainTab.Publish.label,
            modifier = Modifier.size(30.dp),
            tint = Color.White
        )
    }
}

/**
 * Tint and icon scale both animate from the selected flag, and the label shares the icon's tint.
 * scale changes only drawing, not layout, so a selected 27dp icon looks about 29.7dp tall without
 * moving its neighbours. indication = null removes the press ripple. The icon has no
 * contentDescription because the text label that follows names the tab.
 */
@Composable
private fun BottomNavItem(
    label: String,
    selected: Boolean,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val tint by animateColorAsState(
        targetValue = if (selected) BrandPrimary else TextTertiary,
        animationSpec = Motion.standard(),
        label = "bottom-nav-tint"
    )
    val iconScale by animateFloatAsState(
        targetValue = if (selected) 1.1f else 1f,
        animationSpec = Motion.bouncy(),
        label = "bottom-nav-icon-scale"
    )
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .clip(Radius.smShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(vertical = 1.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .size(27.dp)
                .scale(iconScale),
            tint = tint
        )
        Text(
            text = label,
            color = tint,
            fontSize = 9.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            lineHeight = 12.sp,
            maxLines = 1
        )
    }
}
