/*
 * Exercises the version check, the update download and install, the forced-update dialog and the
 * network banner through MainActivity, then drives AppUpdateInstaller directly and records every
 * state it reports. Downloads run on Robolectric's DownloadManager shadow. The installer saves its
 * download id and APK path in the app_update_download preferences, and the download and
 * completeDownload helpers look them up to move that same request along. The tests advance the
 * main looper with idle so the app's next check sees each status change. Release data on the
 * server is set through publish while the store's lock is held.
 */
package com.solrelix.app

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solrelix.app.testing.StandInRule
import com.solrelix.app.testing.waitForText
import com.solrelix.app.update.AppUpdateInstallStage
import com.solrelix.app.update.AppUpdateInstallState
import com.solrelix.app.update.AppUpdateInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import java.io.File
import java.time.Duration

/**
 * The app version check with its update download and install, the forced update, and the network
 * banner, each from MainActivity against the stand-in; then the installer's stages on their own.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [UpdateAndNetworkJobsTest.QueuedDownloadManager::class])
class UpdateAndNetworkJobsTest {
    /** Reports a new download as pending, as the system's DownloadManager does (the shadow says 0). */
    @Implements(DownloadManager::class)
    class QueuedDownloadManager : ShadowDownloadManager() {
        /**
         * The id from the shadow is returned unchanged; only the request's status is replaced.
         */
        @Implementation
        override fun enqueue(request: DownloadManager.Request): Long =
            super.enqueue(request).also { shadowOf(request).status = DownloadManager.STATUS_PENDING }
    }

    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Each of these is a getter, so every access asks for the current application rather than
     * keeping an earlier test's objects.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))
    /**
     * The tests read the installer's download_id and apk_path from this file.
     */
    private val downloadPrefs get() = app.getSharedPreferences("app_update_download", Context.MODE_PRIVATE)

    /**
     * The shadow numbers its first download 0, which the installer (like the system) never sees;
     * and FileProvider keeps the roots of the first test's files folder in a static cache.
     */
    @Before
    fun freshDownloadsAndFileProvider() {
        // Uses the system service and not the shadow, so the enqueue below goes through
        // QueuedDownloadManager like the app's own requests.
        val manager = app.getSystemService(DownloadManager::class.java)!!
        // Enqueueing uses up id 0, and removing it drops the request, so later requestCount checks
        // count only the app's downloads.
        manager.remove(manager.enqueue(DownloadManager.Request(android.net.Uri.parse("http://127.0.0.1:9/"))))
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * True when no node in the tree carries the text.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /**
     * Moves the paused main looper ahead by millis and runs every task that falls due in that
     * time.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Moves the installer's current download to [status], with [bytes] of [total] fetched. */
    private fun download(status: Int, bytes: Long = 0, total: Long = 0) {
        // Uses the id the installer saved, so the change lands on the same request the app is
        // watching.
        val request = shadowOf(downloads.getRequest(downloadPrefs.getLong("download_id", -1)))
        request.status = status
        request.bytesSoFar = bytes
        request.totalSize = total
    }

    /** Completes the current download: the APK file is in place and the status is successful. */
    private fun completeDownload() {
        // Writes four bytes at the path the installer chose, so the file it later shares exists;
        // the 4 passed below matches that length.
        File(downloadPrefs.getString("apk_path", null)!!).writeBytes(byteArrayOf(0x50, 0x4b, 3, 4))
        download(DownloadManager.STATUS_SUCCESSFUL, 4, 4)
    }

    /**
     * Every change to server state in these tests is made under the store's lock. For example,
     * publish("1.1.0") advertises 1.1.0 with minimum 1.0.0 and the URL ending app-1.1.0.apk that
     * the first test checks.
     */
    private fun publish(latest: String, minimum: String = "1.0.0") = synchronized(standIn.server.store) {
        standIn.server.settings.latestVersion = latest
        standIn.server.settings.minimumSupportedVersion = minimum
        standIn.server.settings.releaseNotes = "修复了若干问题"
        standIn.server.settings.downloadUrl = "http://127.0.0.1:9/app-$latest.apk"
    }

    /** Opens 关于 from the profile tab's menu, swiping it up to reach the entry. */
    private fun openAbout() {
        // The menu is the scrollable node; one swipe is expected to bring the about entry into
        // view.
        compose.onNode(hasScrollAction()).performTouchInput { swipeUp() }
        compose.onNodeWithText("关于").performClick()
    }

    /**
     * With nothing published the about page reports up to date, and the first version it shows is
     * 1.0.0.
     */
    @Test
    fun aboutAsksTheServerThenDownloadsCancelsAndReachesTheInstaller() {
        standIn.register("13800000201")
        standIn.storeSession(standIn.login("13800000201"))
        standIn.launch().use {
            compose.onNodeWithText("我的").performClick()
            compose.waitForText("退出登录")
            openAbout()
            compose.waitForText("已是最新")
            compose.onNodeWithText("1.0.0").assertIsDisplayed()
            // Leaves the about page, so the next openAbout runs a new check after publish.
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            publish(latest = "1.1.0")
            openAbout()
            compose.waitForText("有可用更新")
            compose.onNodeWithText("1.1.0").assertIsDisplayed()
            compose.onNodeWithText("修复了若干问题").assertIsDisplayed()
            // An update that is newer but not required opens no dialog; that dialog is checked in
            // the forced test.
            assertTrue(gone("发现新版本"))

            compose.onNodeWithText("下载并更新").performClick()
            // The queued request's URI must be the downloadUrl that publish set.
            assertEquals("http://127.0.0.1:9/app-1.1.0.apk", downloads.getRequest(downloadPrefs.getLong("download_id", -1)).let { shadowOf(it).uri.toString() })
            // 400 of 1000 bytes, then 500 ms of looper time for the app to read it: 400 / 1000
            // gives the 40% waited for next.
            download(DownloadManager.STATUS_RUNNING, 400, 1000)
            idle(500)
            compose.waitForText("正在下载安装包 40%")
            compose.onNode(hasScrollAction()).performTouchInput { swipeUp() }
            compose.onNodeWithText("取消下载").performClick()
            compose.waitForText("下载并更新")
            // Cancelling removes the request from the DownloadManager, so the count drops back to
            // zero.
            assertEquals(0, downloads.requestCount)

            // With install permission granted, the finished download opens the system installer
            // and not the settings page.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            compose.onNodeWithText("下载并更新").performClick()
            completeDownload()
            idle(500)
            compose.waitForText("安装包已下载，请在系统页面确认安装")
            compose.onNodeWithText("打开安装程序").assertIsDisplayed()
            // The install intent is read from the application's queue of started activities.
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The APK is passed as a content URI from FileProvider, and the file name carries the
            // version.
            assertEquals("content://com.solrelix.app.fileprovider/updates/android-bounty-1.1.0.apk", install.dataString)
            // The completion broadcast after the poll saw the download finish opens nothing more.
            app.sendBroadcast(
                Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadPrefs.getLong("download_id", -1)),
            )
            // idle(0) delivers the broadcast without moving the clock.
            idle(0)
            // null means the late broadcast started no second installer.
            assertEquals(null, shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun forcedUpdateDialogStaysOnEveryRouteAndDownloadsOnce() {
        // A minimum of 1.1.0 is above the app's 1.0.0, which makes the update forced.
        publish(latest = "1.2.0", minimum = "1.1.0")
        standIn.register("13800000202")
        standIn.storeSession(standIn.login("13800000202"))
        standIn.launch().use { scenario ->
            compose.waitForText("当前版本 1.0.0 低于最低支持版本 1.1.0，请更新至 1.2.0 后继续使用。")
            // The forced dialog starts the download without any tap: one request is already
            // queued.
            assertEquals(1, downloads.requestCount)
            // Running at 0 of 1000 bytes, so the dialog shows its downloading label after the
            // recreate.
            download(DownloadManager.STATUS_RUNNING, 0, 1000)
            compose.onNodeWithText("我的").performClick()
            compose.waitForText("我的钱包")
            compose.onNodeWithText("发现新版本").assertIsDisplayed()
            // Recreating the activity must keep the dialog and must not queue a second download,
            // which the count of 1 below confirms.
            scenario.recreate()
            compose.waitForText("发现新版本")
            compose.onNodeWithText("下载中…").assertIsDisplayed()
            assertEquals(1, downloads.requestCount)
        }
    }

    @Test
    fun offlineBannerThenRestoredBannerForItsTime() {
        standIn.launch().use {
            // The connection is switched off through the rule while the activity runs.
            standIn.setOnline(false)
            compose.waitForText("网络不可用，请检查网络连接")
            standIn.setOnline(true)
            compose.waitForText("网络已恢复")
            assertTrue(gone("网络不可用，请检查网络连接"))
            // 3900 ms after the restored banner appeared it is still shown; after 200 ms more
            // (4100 in total) it is gone.
            idle(3900)
            compose.onNodeWithText("网络已恢复").assertIsDisplayed()
            idle(200)
            // waitForIdle lets Compose recompose after the looper has run the hide.
            compose.waitForIdle()
            assertTrue(gone("网络已恢复"))
        }
    }

    @Test
    fun installerStagesFromDownloadToInstall() {
        // No install permission yet, so the finished download further down leads to the settings
        // page.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val states = mutableListOf<AppUpdateInstallState>()
        // Every reported state is appended, and last() returns the newest.
        val installer = AppUpdateInstaller(app) { states += it }
        val last = { states.last() }
        // An ftp address ends at once in the failed state with the invalid-address message.
        installer.start("1.1.0", "ftp://127.0.0.1/app.apk")
        assertEquals(AppUpdateInstallState(AppUpdateInstallStage.Failed, "更新地址无效，请联系管理员"), last())

        // A valid http address queues a download; progress stays null before any bytes are
        // reported.
        installer.start("1.1.0", "http://127.0.0.1:9/app.apk")
        assertEquals(AppUpdateInstallStage.Downloading, last().stage)
        assertEquals(null, last().progress)
        // The failure is picked up after 500 ms of looper time, and download_id is then removed
        // from preferences.
        download(DownloadManager.STATUS_FAILED)
        idle(500)
        assertEquals(AppUpdateInstallState(AppUpdateInstallStage.Failed, "安装包下载失败，请检查网络后重试"), last())
        assertFalse(downloadPrefs.contains("download_id"))

        // Finished, but the app may not install packages yet: the settings page opens.
        installer.start("1.1.0", "http://127.0.0.1:9/app.apk")
        // Here completion is delivered by the broadcast that carries the download id; idle(0) runs
        // it.
        completeDownload()
        app.sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadPrefs.getLong("download_id", -1)),
        )
        idle(0)
        assertEquals(AppUpdateInstallStage.AwaitingInstallPermission, last().stage)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.solrelix.app", settings.dataString)

        // Allowed on return: the installer opens; the same version again reuses the download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Taken before the next calls, to show that reusing the APK queues nothing new.
        val enqueued = downloads.requestCount
        // Called once permission is allowed: the installer intent opens and grants read access to
        // its content URI.
        installer.resumePendingInstall()
        assertEquals(AppUpdateInstallStage.OpeningInstaller, last().stage)
        assertTrue(shadowOf(app).nextStartedActivity.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The same version again reuses the APK already downloaded and opens the installer
        // directly.
        installer.start("1.1.0", "http://127.0.0.1:9/app.apk")
        assertEquals(enqueued, downloads.requestCount)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)

        // Started as the new version, the leftover APK is deleted.
        val apk = File(downloadPrefs.getString("apk_path", null)!!)
        // Once the app runs as 1.1.0, the kept APK is deleted and the state goes back to its
        // default.
        installer.cleanupInstalledVersion("1.1.0")
        assertFalse(apk.exists())
        assertEquals(AppUpdateInstallState(), last())
        installer.close()
    }
}
