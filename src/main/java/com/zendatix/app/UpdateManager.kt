/*
 * Downloads an APK update over HTTP into the app cache, reports progress to MainActivity and to a
 * notification, and then opens the system package installer. startDownload rejects a second run
 * through atomic flags, resets the shared counters and hands the transfer to a single background
 * thread. That thread writes the file, publishes progress and, on success, marks the update ready
 * and posts an install notification. installCurrentUpdate checks the file and the unknown-sources
 * permission, then starts the installer through a FileProvider URI built by buildInstallIntent.
 * The atomic fields are read and written by both UI-thread callers and the download thread.
 */
package com.zendatix.app

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object UpdateManager {
    const val CHANNEL_ID = "channel_app_update"
    const val CHANNEL_NAME = "Pembaruan MyFamily"
    const val NOTIF_ID_UPDATE = 1099

    private const val TAG = "UpdateManager"
    private const val APK_FILE_NAME = "MyFamily.apk"

    /**
     * A single worker thread runs every download task, one after another.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val isDownloading = AtomicBoolean(false)
    /**
     * Becomes true only after a transfer finishes without an exception. It is cleared when a new
     * download starts or when one fails.
     */
    private val isReady = AtomicBoolean(false)
    private val currentProgress = AtomicInteger(0)
    private val downloadedBytes = AtomicLong(0)
    /**
     * Holds contentLengthLong, which is -1 when the server sends no length.
     */
    private val totalBytes = AtomicLong(0)

    fun initChannel(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Low importance, with lights and vibration turned off, keeps the frequent progress
        // updates silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Progres pengunduhan dan status pembaruan aplikasi MyFamily"
            enableLights(false)
            enableVibration(false)
        }
        notificationManager?.createNotificationChannel(channel)
    }

    private fun getUpdateDir(context: Context): File {
        // Because the directory lives under cacheDir, the system may delete the APK when storage
        // runs low.
        val dir = File(context.cacheDir, "updates")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun getTargetApkFile(context: Context): File {
        return File(getUpdateDir(context), APK_FILE_NAME)
    }

    fun isUpdateReady(context: Context): Boolean {
        val apkFile = getTargetApkFile(context)
        // A file of 1,000,000 bytes or less counts as not ready, even when the flag is set.
        return isReady.get() && apkFile.exists() && apkFile.length() > 1_000_000L
    }

    fun isDownloadInProgress(): Boolean {
        return isDownloading.get()
    }

    fun getProgress(): Int {
        return currentProgress.get()
    }

    fun startDownload(activity: MainActivity, downloadUrl: String) {
        // A second request during a transfer only shows a toast and changes no state.
        if (isDownloading.get()) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Pembaruan sedang diunduh di latar belakang...", Toast.LENGTH_SHORT).show()
            }
            return
        }

        val apkFile = getTargetApkFile(activity)
        // A finished, large-enough download is installed right away instead of being fetched
        // again.
        if (isReady.get() && apkFile.exists() && apkFile.length() > 1_000_000L) {
            installCurrentUpdate(activity)
            return
        }

        initChannel(activity)
        // All shared state is reset before the worker starts, so getProgress and isUpdateReady
        // describe this run and not the previous one.
        isDownloading.set(true)
        isReady.set(false)
        currentProgress.set(0)
        downloadedBytes.set(0)
        totalBytes.set(0)

        val notificationManager =
            activity.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        // The bar stays indeterminate until the first byte counts arrive. setOnlyAlertOnce stops
        // the repeated notify calls from alerting each time.
        val notifBuilder = NotificationCompat.Builder(activity, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Mengunduh Pembaruan MyFamily")
            .setContentText("Menghubungkan ke server...")
            .setOngoing(true)
            .setProgress(100, 0, true)
            .setOnlyAlertOnce(true)

        notificationManager?.notify(NOTIF_ID_UPDATE, notifBuilder.build())

        executor.execute {
            var connection: HttpURLConnection? = null
            var input: InputStream? = null
            var output: FileOutputStream? = null

            try {
                val url = URL(downloadUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                connection.setRequestProperty("User-Agent", "MyFamily-Android-AutoUpdater")
                connection.connect()

                // Any status outside 2xx becomes an exception that the catch block reports. For
                // example, a 404 produces a message ending in 404.
                if (connection.responseCode !in 200..299) {
                    throw Exception("Server merespons kode: ${connection.responseCode}")
                }

                // When the length is -1, the fileLength > 0 check below skips every percentage
                // update, so progress stays 0 until completion sets it to 100.
                val fileLength = connection.contentLengthLong
                totalBytes.set(fileLength)

                // Any earlier file is removed before writing begins.
                if (apkFile.exists()) {
                    apkFile.delete()
                }

                output = FileOutputStream(apkFile)
                input = connection.inputStream

                val data = ByteArray(8 * 1024)
                var total: Long = 0
                var count: Int
                var lastProgressUpdate = 0L

                // Reads in 8 KiB chunks until read returns -1, writing each chunk and recording
                // the running total.
                while (input.read(data).also { count = it } != -1) {
                    total += count
                    downloadedBytes.set(total)
                    output.write(data, 0, count)

                    // Throttle progress updates to every 300 ms
                    val now = System.currentTimeMillis()
                    // Because lastProgressUpdate starts at 0, the first chunk always reports.
                    // After that, reports come at most about every 300 ms. Example: 2,500,000 of
                    // 10,000,000 bytes gives 25 percent.
                    if (fileLength > 0 && now - lastProgressUpdate > 300) {
                        lastProgressUpdate = now
                        val percent = (total * 100 / fileLength).toInt()
                        currentProgress.set(percent)

                        activity.runOnUiThread {
                            activity.dispatchUpdateProgress(percent, total, fileLength)
                        }

                        // Sizes are shown in MiB with one decimal place, so 2,500,000 bytes shows
                        // as 2.4.
                        val mbTotal = String.format("%.1f", total / (1024.0 * 1024.0))
                        val mbFileLength = String.format("%.1f", fileLength / (1024.0 * 1024.0))
                        notifBuilder.setProgress(100, percent, false)
                            .setContentText("$percent% ($mbTotal MB / $mbFileLength MB)")

                        notificationManager?.notify(NOTIF_ID_UPDATE, notifBuilder.build())
                    }
                }
                output.flush()

                // The flags are set before the UI callbacks, so isUpdateReady and
                // installCurrentUpdate already see a finished download when they run.
                isReady.set(true)
                isDownloading.set(false)
                currentProgress.set(100)

                val installIntent = buildInstallIntent(activity, apkFile)
                // Android 12 and later require a mutability flag on a PendingIntent.
                // FLAG_UPDATE_CURRENT replaces the extras of a matching earlier intent.
                val pendingIntent = PendingIntent.getActivity(
                    activity,
                    0,
                    installIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Using the same NOTIF_ID_UPDATE replaces the ongoing progress notification.
                // Tapping the notification or its action opens the installer.
                val completeNotif = NotificationCompat.Builder(activity, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Pembaruan MyFamily Siap")
                    .setContentText("Unduhan selesai. Ketuk untuk memasang.")
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .addAction(android.R.drawable.ic_menu_upload, "Pasang Sekarang", pendingIntent)
                    .build()

                notificationManager?.notify(NOTIF_ID_UPDATE, completeNotif)

                activity.runOnUiThread {
                    activity.dispatchUpdateComplete()
                    // The installer also starts right away, and the notification remains as a
                    // second way to reach it.
                    installCurrentUpdate(activity)
                }

            } catch (e: Exception) {
                // A timeout, a bad status or a write error clears both flags and removes the
                // progress notification, so a new attempt can start. Any partial file stays on
                // disk, but isReady is false.
                isDownloading.set(false)
                isReady.set(false)
                notificationManager?.cancel(NOTIF_ID_UPDATE)

                val errMsg = e.message ?: "Kesalahan tidak diketahui"
                activity.runOnUiThread {
                    activity.dispatchUpdateError(errMsg)
                }
            } finally {
                // Each close is wrapped separately, so a failure while closing the input still
                // lets the output close and the connection disconnect.
                try {
                    input?.close()
                } catch (e: Exception) {}
                try {
                    output?.close()
                } catch (e: Exception) {}
                connection?.disconnect()
            }
        }
    }

    fun installCurrentUpdate(activity: Activity) {
        val apkFile = getTargetApkFile(activity)
        // Stops when the file is missing or smaller than 1,000,000 bytes, for example after the
        // cache has been cleared.
        if (!apkFile.exists() || apkFile.length() < 1_000_000L) {
            Toast.makeText(activity, "Berkas pembaruan tidak ditemukan.", Toast.LENGTH_SHORT).show()
            return
        }

        // Without the install-unknown-apps permission, the user is sent to this package's settings
        // page. Nothing resumes afterwards, so installCurrentUpdate has to be called again once
        // the permission is granted.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(activity, "Izinkan penginstalan aplikasi dari sumber ini.", Toast.LENGTH_LONG).show()
            val manageIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${activity.packageName}")
            }
            activity.startActivity(manageIntent)
            return
        }

        // If no activity handles the intent, startActivity throws, and the message is shown in a
        // toast.
        try {
            val intent = buildInstallIntent(activity, apkFile)
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, "Gagal membuka penginstal: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun buildInstallIntent(context: Context, apkFile: File): Intent {
        // The authority must match a FileProvider declared as packageName.fileprovider whose paths
        // include the cache updates directory. Otherwise getUriForFile throws
        // IllegalArgumentException.
        val apkUri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            apkFile
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // NEW_TASK lets the intent start from a non-activity context, as happens when it is
            // fired through the notification's PendingIntent. GRANT_READ_URI_PERMISSION lets the
            // installer read the content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
    }
}
