/*
 * Carries an in-app APK update from download to the system installer. start checks the URL, then
 * either reuses a matching pending download recorded in SharedPreferences or enqueues a new one
 * and records its id, version and file path. A main-thread poll every 400 ms and the completion
 * broadcast both lead into inspectDownload, which turns the DownloadManager status into progress,
 * a failure, or opening the installer. Every state change is reported through onStateChanged. The
 * saved record lets resumePendingInstall and cleanupInstalledVersion work later, and close stops
 * polling and unregisters the receiver.
 */
package com.solrelix.app.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import java.io.Closeable
import java.io.File

/**
 * Downloads the APK with [DownloadManager], then opens the system installer.
 */
internal class AppUpdateInstaller(
    context: Context,
    private val onStateChanged: (AppUpdateInstallState) -> Unit,
) : Closeable {
    /**
     * All registration, preference access and activity launches use the application context, which
     * is why both launches add FLAG_ACTIVITY_NEW_TASK.
     */
    private val appContext = context.applicationContext
    private val downloadManager = appContext.getSystemService(DownloadManager::class.java)
    /**
     * Holds the single pending download as id, version and APK path; it outlives this object, so a
     * later instance can continue the same download. Every read uses -1 or null to mean none.
     */
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set only by close; the poller, schedulePoll and resumePendingInstall check it so that no
     * work is queued after shutdown.
     */
    private var closed = false
    // The download whose success the poll or the completion broadcast has already acted on.
    private var openedDownloadId = -1L

    /**
     * The filter checks only the action, so completions for other ids can arrive here; only the
     * recorded download that has not already been acted on is inspected.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
            val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (completedId == preferences.getLong(KEY_DOWNLOAD_ID, -1L) && completedId != openedDownloadId) {
                inspectDownload(completedId, openWhenReady = true)
            }
        }
    }

    /**
     * Each run checks the status once; inspectDownload reposts it while the download is still in
     * progress, so polling stops on its own at success or failure.
     */
    private val progressPoller = object : Runnable {
        override fun run() {
            if (closed) return
            val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
            if (downloadId > 0L) {
                inspectDownload(downloadId, openWhenReady = true)
            }
        }
    }

    init {
        // The completion broadcast is sent by the system download provider, so the receiver is exported.
        ContextCompat.registerReceiver(
            appContext,
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    fun start(version: String, downloadUrl: String) {
        val uri = runCatching { Uri.parse(downloadUrl) }.getOrNull()
        if (uri == null || uri.scheme !in setOf("http", "https")) {
            fail("更新地址无效，请联系管理员")
            return
        }

        val existingDownloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        val existingVersion = preferences.getString(KEY_VERSION, null)
        // If the same version is already recorded and is still pending, running or finished,
        // inspectDownload resumes polling or opens the installer and nothing new is enqueued; a
        // failed or vanished record falls through to a fresh download.
        if (existingVersion == version &&
            existingDownloadId > 0L &&
            inspectDownload(existingDownloadId, openWhenReady = true)
        ) {
            return
        }

        val updateRoot = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (updateRoot == null) {
            fail("无法访问应用下载目录")
            return
        }
        val updateDirectory = File(updateRoot, UPDATE_DIRECTORY)
        if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
            fail("无法创建应用下载目录")
            return
        }
        // For example, "1.2 beta/3" becomes "1.2_beta_3", so the version cannot add path
        // separators to the file name.
        val safeVersion = version.replace(Regex("[^0-9A-Za-z._-]"), "_")
        val apkFile = File(updateDirectory, "android-bounty-$safeVersion.apk")
        // A leftover file with the same name is removed before enqueueing; if it cannot be
        // deleted, the update stops here.
        if (apkFile.exists() && !apkFile.delete()) {
            fail("无法替换旧的安装包")
            return
        }

        runCatching {
            val request = DownloadManager.Request(uri)
                .setTitle("悬赏平台 $version")
                .setDescription("正在下载应用更新")
                .setMimeType(APK_MIME_TYPE)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                .setDestinationUri(Uri.fromFile(apkFile))
            val downloadId = downloadManager!!.enqueue(request)
            // The record is written only after enqueue returns an id; apply writes to disk in the
            // background, but later reads in this process see the new values at once.
            preferences.edit()
                .putLong(KEY_DOWNLOAD_ID, downloadId)
                .putString(KEY_VERSION, version)
                .putString(KEY_APK_PATH, apkFile.absolutePath)
                .apply()
            // Zero of an unknown total yields the message without a percentage, shown until the
            // first poll runs 400 ms later.
            publishProgress(0, 0)
            schedulePoll()
        }.onFailure {
            fail("无法开始下载，请检查网络和下载地址")
        }
    }

    /**
     * Each removal is wrapped, so a download or file that is already gone does not stop the record
     * from being cleared and the default state from being published.
     */
    fun cancel() {
        stopPolling()
        val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        if (downloadId > 0L) {
            runCatching { downloadManager!!.remove(downloadId) }
        }
        preferences.getString(KEY_APK_PATH, null)?.let { path ->
            runCatching { File(path).delete() }
        }
        clearPendingDownload()
        onStateChanged(AppUpdateInstallState())
    }

    /**
     * Runs only when the recorded version equals the running one, so a pending download of a
     * different version is kept.
     */
    fun cleanupInstalledVersion(currentVersion: String) {
        if (preferences.getString(KEY_VERSION, null) != currentVersion) return
        preferences.getString(KEY_APK_PATH, null)?.let { path ->
            File(path).delete()
        }
        clearPendingDownload()
        onStateChanged(AppUpdateInstallState())
    }

    /**
     * Lets the flow continue after the user returns from the install-permission settings; a
     * finished download opens the installer again.
     */
    fun resumePendingInstall() {
        if (closed) return
        val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        if (downloadId > 0L) {
            inspectDownload(downloadId, openWhenReady = true)
        }
    }

    /**
     * Returns true when the download is finished or still in progress. Returns false when the
     * query throws, the row is missing, the download failed, or the status is unknown. start uses
     * this result to decide whether to enqueue anew.
     */
    private fun inspectDownload(downloadId: Long, openWhenReady: Boolean): Boolean {
        val cursor = runCatching {
            downloadManager!!.query(DownloadManager.Query().setFilterById(downloadId))
        }.getOrNull() ?: return false

        cursor.use {
            if (!it.moveToFirst()) return false
            return when (
                it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            ) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    stopPolling()
                    if (openWhenReady) {
                        // Recording the id stops the completion broadcast from opening the
                        // installer again after the poll has already done so.
                        openedDownloadId = downloadId
                        openInstaller()
                    }
                    true
                }
                DownloadManager.STATUS_FAILED -> {
                    stopPolling()
                    // The record is cleared so that the next start enqueues a new download instead
                    // of reusing this one.
                    clearPendingDownload()
                    fail("安装包下载失败，请检查网络后重试")
                    false
                }
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_RUNNING,
                DownloadManager.STATUS_PAUSED -> {
                    // For example, 3,000,000 of 12,000,000 bytes gives progress 0.25 and 25%.
                    publishProgress(
                        downloadedBytes = it.getLong(
                            it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                        ),
                        totalBytes = it.getLong(
                            it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
                        ),
                    )
                    // Still in progress, so another check is queued.
                    schedulePoll()
                    true
                }
                else -> false
            }
        }
    }

    private fun openInstaller() {
        val apkFile = preferences.getString(KEY_APK_PATH, null)?.let(::File)
        // A record whose file is missing is dropped, so the next start downloads again.
        if (apkFile == null || !apkFile.isFile) {
            clearPendingDownload()
            fail("下载的安装包不存在，请重新下载")
            return
        }
        // Without the install permission, the user is sent to its settings page and the record is
        // kept, so resumePendingInstall can finish the install on return.
        if (!appContext.packageManager.canRequestPackageInstalls()) {
            onStateChanged(
                AppUpdateInstallState(
                    stage = AppUpdateInstallStage.AwaitingInstallPermission,
                    message = "请允许此应用安装更新，返回后将继续安装",
                ),
            )
            runCatching {
                appContext.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        "package:${appContext.packageName}".toUri(),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }.onFailure {
                fail("无法打开安装权限设置")
            }
            return
        }

        // The authority must match a FileProvider whose configured paths cover the update
        // directory; otherwise getUriForFile throws.
        val apkUri = FileProvider.getUriForFile(
            appContext,
            "${appContext.packageName}.fileprovider",
            apkFile,
        )
        onStateChanged(
            AppUpdateInstallState(
                stage = AppUpdateInstallStage.OpeningInstaller,
                message = "安装包已下载，请在系统页面确认安装",
            ),
        )
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content Uri, which a plain
        // file Uri could not provide.
        runCatching {
            appContext.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apkUri, APK_MIME_TYPE)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    ),
            )
        }.onFailure {
            fail("无法打开系统安装程序")
        }
    }

    private fun publishProgress(downloadedBytes: Long, totalBytes: Long) {
        // The total is not positive until DownloadManager knows the size, and progress stays null
        // until then. The clamp keeps the ratio within 0 to 1, and toInt truncates, so 0.999 shows
        // as 99%.
        val progress = if (totalBytes > 0L) {
            (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
        } else {
            null
        }
        val percent = progress?.let { (it * 100).toInt() }
        val message = if (percent != null) {
            "正在下载安装包 $percent%，完成后会自动打开安装页面；点击进度条可取消"
        } else {
            "安装包正在后台下载，完成后会自动打开安装页面；点击进度条可取消"
        }
        onStateChanged(
            AppUpdateInstallState(
                stage = AppUpdateInstallStage.Downloading,
                message = message,
                progress = progress,
            ),
        )
    }

    private fun schedulePoll() {
        if (closed) return
        // Removing the existing callback first keeps at most one pending poll, even when both the
        // poll and the broadcast reach inspectDownload.
        mainHandler.removeCallbacks(progressPoller)
        mainHandler.postDelayed(progressPoller, PROGRESS_POLL_INTERVAL_MS)
    }

    private fun stopPolling() {
        mainHandler.removeCallbacks(progressPoller)
    }

    private fun clearPendingDownload() {
        preferences.edit()
            .remove(KEY_DOWNLOAD_ID)
            .remove(KEY_VERSION)
            .remove(KEY_APK_PATH)
            .apply()
    }

    /**
     * Only stops polling and reports the failure; callers that need the record removed call
     * clearPendingDownload themselves.
     */
    private fun fail(message: String) {
        stopPolling()
        onStateChanged(
            AppUpdateInstallState(
                stage = AppUpdateInstallStage.Failed,
                message = message,
            ),
        )
    }

    override fun close() {
        // Repeated calls do nothing, and a failure to unregister is ignored.
        if (closed) return
        closed = true
        stopPolling()
        runCatching { appContext.unregisterReceiver(downloadReceiver) }
    }

    private companion object {
        const val PREFERENCES_NAME = "app_update_download"
        const val KEY_DOWNLOAD_ID = "download_id"
        const val KEY_VERSION = "version"
        const val KEY_APK_PATH = "apk_path"
        const val UPDATE_DIRECTORY = "updates"
        /**
         * Sets both the delay before the first check and the gap between progress updates.
         */
        const val PROGRESS_POLL_INTERVAL_MS = 400L
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
