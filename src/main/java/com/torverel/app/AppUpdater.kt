/*
 * Downloads an update package on a background thread, trying each given address in turn until one
 * yields a file whose SHA-256 matches the expected value. Progress and failure are reported
 * through the onProgress callback, which receives a state of downloading, ready or error plus a
 * percentage and a message. After a verified download, launchApkInstaller builds an install
 * intent, posts it as a notification and then tries to open the installer directly. The
 * notification lets the user start the install if the direct start is refused.
 */
package com.torverel.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

object AppUpdater {
    private const val TAG = "AppUpdater"
    private const val OTA_CHANNEL = "monitor_cam_ota"
    private const val OTA_NOTIF_ID = 2002

    /**
     * The read timeout applies to each read, not to the whole transfer, so a large package can
     * take longer than 90 seconds as long as data keeps arriving.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * Downloads APK from the provided urls list, verifies SHA-256 hash,
     * and launches the system package installer.
     */
    fun downloadAndPromptInstall(
        context: Context,
        urls: List<String>,
        versionName: String,
        expectedSha256: String,
        onProgress: (state: String, progress: Int, message: String) -> Unit
    ) {
        // Every onProgress call runs on this thread, so a caller that updates views must switch to
        // the main thread itself.
        thread(name = "MonitorOtaDownloader", isDaemon = true) {
            var success = false
            var lastError = "下载失败"
            // Blank entries are dropped and duplicates are removed, keeping the first occurrence,
            // so each address is tried once in the given order.
            val cleanUrls = urls.filter { it.isNotBlank() }.distinct()
            if (cleanUrls.isEmpty()) {
                onProgress("error", 0, "未提供有效的更新下载地址")
                return@thread
            }
            // Surrounding whitespace is trimmed here, and case is ignored in the comparison below,
            // so an upper-case hex value also matches.
            val expectedHash = expectedSha256.trim()
            if (expectedHash.isEmpty()) {
                onProgress("error", 0, "未提供更新包的 SHA-256 校验值")
                return@thread
            }

            val cacheDir = File(context.cacheDir, "ota")
            cacheDir.mkdirs()
            // Every address writes to this same path, and FileOutputStream truncates it, so a
            // partial file from an earlier address is overwritten.
            val apkFile = File(cacheDir, "TorveRel_update_$versionName.apk")

            for (url in cleanUrls) {
                try {
                    onProgress("downloading", 5, "正在高速下载 v$versionName ...")
                    val request = Request.Builder().url(url).build()
                    // return@use leaves only this block, with the response closed, so control
                    // reaches the success check and the loop moves on to the next address.
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            lastError = "HTTP ${response.code}"
                            return@use
                        }
                        val body = response.body
                        if (body == null) {
                            lastError = "空响应"
                            return@use
                        }

                        // When the length is unknown, contentLength returns -1, and no progress is
                        // reported between the first 5 and the final result.
                        val totalBytes = body.contentLength()
                        val digest = MessageDigest.getInstance("SHA-256")
                        var downloadedBytes = 0L
                        var lastReportedPct = 5

                        body.byteStream().use { input ->
                            FileOutputStream(apkFile).use { output ->
                                val buffer = ByteArray(32 * 1024)
                                var read: Int
                                while (input.read(buffer).also { read = it } > 0) {
                                    output.write(buffer, 0, read)
                                    digest.update(buffer, 0, read)
                                    downloadedBytes += read
                                    if (totalBytes > 0) {
                                        // Bytes are scaled to 90 points. For example, 50 of 100 MB
                                        // gives 45. A report is sent only after a gain of at least
                                        // 15, so a full download reports 20, 35, 50, 65 and 80,
                                        // and never 95.
                                        val pct = (downloadedBytes * 90 / totalBytes).toInt().coerceIn(5, 95)
                                        if (pct - lastReportedPct >= 15) {
                                            lastReportedPct = pct
                                            onProgress("downloading", pct, "正在下载 v$versionName")
                                        }
                                    }
                                }
                            }
                        }

                        // Each byte becomes two lower-case hex digits, giving 64 characters for
                        // the 32-byte digest.
                        val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
                        if (!actualHash.equals(expectedHash, ignoreCase = true)) {
                            lastError = "SHA-256 校验不一致"
                            apkFile.delete()
                            return@use
                        }

                        // This is reached only when the HTTP status, the body and the hash all
                        // pass.
                        success = true
                    }
                } catch (e: Exception) {
                    // The error is recorded and the loop continues, so the final error message
                    // reflects only the last address tried.
                    lastError = e.message ?: "网络异常"
                    android.util.Log.w(TAG, "OTA download failed from $url: $lastError")
                }

                if (success) break
            }

            if (success && apkFile.exists()) {
                onProgress("ready", 100, "v$versionName 下载校验完成，正在平板拉起安装...")
                launchApkInstaller(context, apkFile, versionName)
            } else {
                onProgress("error", 0, "下载失败：$lastError")
            }
        }
    }

    private fun launchApkInstaller(context: Context, apkFile: File, versionName: String) {
        try {
            // getUriForFile throws if no provider with this authority covers the cache path. The
            // outer catch then logs the error, and neither the notification nor the installer
            // appears.
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The installer reads the package through the content URI, so it needs this
                // temporary read grant.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // Post a high-priority notification so the user can explicitly tap to install immediately
            // if background process activity launch restrictions block the direct activity start
            showInstallNotification(context, installIntent, versionName)

            try {
                // A refused start is only logged, and the notification posted above stays
                // available.
                context.startActivity(installIntent)
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Background activity launch restricted, user can tap notification: ${e.message}")
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to launch installer", e)
        }
    }

    private fun showInstallNotification(context: Context, installIntent: Intent, versionName: String) {
        try {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(OTA_CHANNEL, "监控应用更新", NotificationManager.IMPORTANCE_HIGH)
            )

            // Reusing the same request code with FLAG_UPDATE_CURRENT means a later version
            // replaces the intent held by an earlier pending intent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                OTA_NOTIF_ID,
                installIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification = NotificationCompat.Builder(context, OTA_CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_cam)
                .setContentTitle("TorveRel 新版本 v$versionName 已就绪")
                .setContentText("点击立即覆盖更新（保留所有监控配对配置）")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            // Because the notification id is fixed, a new notice replaces any earlier one instead
            // of adding a second.
            manager.notify(OTA_NOTIF_ID, notification)
        } catch (_: Exception) {}
    }
}
