/*
 * Shows one full-screen WebView page and lets its script and the app call each other. Requests for
 * /assets/ paths on the entry URL's host are answered from the APK's bundled assets. The page
 * reaches the app through the Android bridge object, whose methods move onto the UI thread before
 * calling UpdateManager or SirenManager. Results go back the other way as calls to global page
 * functions through evaluateJavascript. webView is assigned in onCreate, so the dispatch methods
 * work only after the activity has been created.
 */
package com.zendatix.app

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import java.io.IOException
import java.net.URLConnection

class MainActivity : Activity() {
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // The entry page's host serves the APK's own assets.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // A URL with no path returns null, which leaves the request to the WebView's
                // normal loading.
                val path = request.url.path ?: return null
                // Only paths under /assets/ on the entry URL's host are intercepted; for example,
                // /assets/index.html on that host becomes the asset name index.html, and any other
                // host or path returns null.
                if (request.url.host != Uri.parse(BuildConfig.ENTRY_URL).host || !path.startsWith("/assets/")) return null
                return try {
                    val input = assets.open(path.removePrefix("/assets/"))
                    // The MIME type comes from the file extension, so .html yields text/html, and
                    // the encoding is always given as UTF-8.
                    WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8", input)
                } catch (e: IOException) {
                    // A missing asset returns null, so the WebView then tries to load that URL
                    // normally.
                    null
                }
            }
        }
        // The bridge is registered before loadUrl, so the first page load can already see it as
        // Android.
        webView.addJavascriptInterface(PageInterface(), "Android")
        setContentView(webView)
        webView.loadUrl(BuildConfig.ENTRY_URL)
    }

    /** What the page calls, as `Android.…`; calls arrive off the UI thread. */
    inner class PageInterface {
        @JavascriptInterface
        fun startUpdate(url: String) = runOnUiThread { UpdateManager.startDownload(this@MainActivity, url) }

        @JavascriptInterface
        fun installUpdate() = runOnUiThread { UpdateManager.installCurrentUpdate(this@MainActivity) }

        @JavascriptInterface
        fun startSiren() = runOnUiThread { SirenManager.startSiren(this@MainActivity) }

        @JavascriptInterface
        fun stopSiren() = runOnUiThread { SirenManager.stopSiren() }
    }

    /**
     * All three values go in as bare numeric literals, for example onUpdateProgress(50, 600000,
     * 1200000).
     */
    fun dispatchUpdateProgress(percent: Int, downloaded: Long, total: Long) =
        toPage("onUpdateProgress($percent, $downloaded, $total)")

    fun dispatchUpdateComplete() = toPage("onUpdateComplete()")

    /**
     * JSONObject.quote wraps the message in double quotes and escapes it, so any text becomes a
     * valid JavaScript string literal.
     */
    fun dispatchUpdateError(message: String) = toPage("onUpdateError(${JSONObject.quote(message)})")

    private fun toPage(script: String) = webView.evaluateJavascript(script, null)
}
