/*
 * Builds the activity under Robolectric and checks that it loads the entry URL with a
 * PageInterface bound as Android. It then passes a request for the entry URL itself to the
 * activity's WebViewClient. The check is that the client serves the bundled page as HTML and that
 * the page script calls Android.startUpdate.
 */
package com.zendatix.app

import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsEntryPageFromAssetsWithItsInterface() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.webView)
        assertEquals(BuildConfig.ENTRY_URL, web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("Android") is MainActivity.PageInterface)

        val request = object : WebResourceRequest {
            // The request reuses the entry URL, so the !! below holds only if that URL lies under
            // /assets/ on its own host.
            override fun getUrl() = Uri.parse(BuildConfig.ENTRY_URL)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val page = web.webViewClient.shouldInterceptRequest(activity.webView, request)!!
        // text/html follows from the extension of the entry file's name.
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.bufferedReader().readText().contains("Android.startUpdate("))
    }
}
