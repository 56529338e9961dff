/*
 * Serves a 1,200,000-byte payload from a local HttpServer and drives UpdateManager only through
 * the page bridge. The download test waits for onUpdateComplete. It then checks the saved file,
 * the progress and flags, the ready notification with its single action, and that the screen for
 * allowing installs from unknown sources was opened. The install test checks the missing-file
 * toast first, then the installer intent. The error test requests a path the server does not
 * handle. awaitPage idles the main looper, because results reach the page through UI-thread work.
 */
package com.zendatix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    /**
     * The bytes cycle from 0 to 250, so a dropped or reordered chunk changes the content and
     * assertArrayEquals fails.
     */
    private val apk = ByteArray(1_200_000) { (it % 251).toByte() }
    private lateinit var server: HttpServer
    private lateinit var activity: MainActivity
    private lateinit var notifications: NotificationManager

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, which url() reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only /app.apk has a handler, so any other path gets the server's default 404 response.
        server.createContext("/app.apk") { exchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        server.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        notifications = activity.getSystemService(NotificationManager::class.java)!!
        // Removing any leftover download lets each test start with no update ready.
        UpdateManager.getTargetApkFile(activity).delete()
        // FileProvider caches its roots for the process; each test here has a new cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun page() = shadowOf(activity.webView).getJavascriptInterface("Android") as MainActivity.PageInterface

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** Idles the main looper until the page has been handed a call starting with [prefix]. */
    private fun awaitPage(prefix: String): String {
        val web = shadowOf(activity.webView)
        val deadline = System.currentTimeMillis() + 20_000
        // lastEvaluatedJavascript holds only the latest call, so progress calls are skipped until
        // one with the wanted prefix arrives, with a limit of 20 seconds.
        while (web.lastEvaluatedJavascript?.startsWith(prefix) != true) {
            assertTrue("page got no $prefix", System.currentTimeMillis() < deadline)
            // Idling runs the tasks posted to the main looper, which is how the results of the
            // background download reach the page.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return web.lastEvaluatedJavascript
    }

    @Test
    fun downloadFromPageReportsNotifiesAndAsksToAllowInstalls() {
        page().startUpdate(url("/app.apk"))
        awaitPage("onUpdateComplete(")

        assertArrayEquals(apk, UpdateManager.getTargetApkFile(activity).readBytes())
        assertEquals(100, UpdateManager.getProgress())
        assertTrue(UpdateManager.isUpdateReady(activity))
        assertFalse(UpdateManager.isDownloadInProgress())
        assertNotNull(notifications.getNotificationChannel(UpdateManager.CHANNEL_ID))
        val done = shadowOf(notifications).getNotification(UpdateManager.NOTIF_ID_UPDATE)
        assertEquals("Pembaruan MyFamily Siap", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Pasang Sekarang", done.actions.single().title.toString())
        // Install permission is not granted here, unlike in the next test, so completing the
        // download opens the settings screen for this package.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals("package:com.zendatix.app", started.dataString)
    }

    @Test
    fun installFromPageOpensInstallerOnlyForDownloadedFile() {
        // With permission granted, installUpdate goes straight to the installer and not to
        // settings.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        page().installUpdate()
        // setUp deleted the file, so the first call only shows a toast and starts nothing.
        assertEquals("Berkas pembaruan tidak ditemukan.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        UpdateManager.getTargetApkFile(activity).writeBytes(apk)
        page().installUpdate()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The file is exposed as a FileProvider content URI, and the read-grant flag lets the
        // installer open it.
        assertEquals("content://com.zendatix.app.fileprovider/updates/MyFamily.apk", started.dataString)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun serverErrorReachesPageAndCancelsNotification() {
        page().startUpdate(url("/missing.apk"))
        // The 404 status reaches the page as a message string escaped by JSONObject.quote.
        assertEquals("onUpdateError(\"Server merespons kode: 404\")", awaitPage("onUpdateError("))
        // After the failure no update notification remains and no file counts as ready.
        assertNull(shadowOf(notifications).getNotification(UpdateManager.NOTIF_ID_UPDATE))
        assertFalse(UpdateManager.isUpdateReady(activity))
    }
}
