/*
 * Hosts one web app in a WebView and exposes NativeBridge to its scripts under the name
 * AlremexNative. isAllowedWebViewPage gates both navigation and the bridge. Main-frame loads go
 * through only to allowed pages. Each page start attaches the bridge for an allowed URL, and
 * otherwise detaches it and stops loading. File access, content access and mixed content are
 * turned off.
 */
package com.alremex.smsforwarder

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alremex.smsforwarder.bridge.NativeBridge
import java.net.URI

class WebViewActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var nativeBridge: NativeBridge

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Remote debugging of page content is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
        )
        nativeBridge = NativeBridge(this)
        webView.webViewClient = object : WebViewClient() {
                // Returning false lets the WebView load the request. Subframe requests and
                // non-allowed URLs return true, so they are dropped.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean = !(
                    request.isForMainFrame &&
                        isAllowedWebViewPage(request.url.toString())
                )

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    if (isAllowedWebViewPage(url)) {
                        view.addJavascriptInterface(nativeBridge, BRIDGE_NAME)
                    } else {
                        view.removeJavascriptInterface(BRIDGE_NAME)
                        view.stopLoading()
                    }
                    super.onPageStarted(view, url, favicon)
                }
            }
        // Registered before the first loadUrl so the initial page load already includes the
        // bridge.
        webView.addJavascriptInterface(nativeBridge, BRIDGE_NAME)
        setContentView(webView)
        webView.loadUrl(ALLOWED_URL)
    }

    override fun onDestroy() {
        webView.removeJavascriptInterface(BRIDGE_NAME)
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val ALLOWED_URL = "https://sms.forwarder.example/pwa/?native=1"
        private const val BRIDGE_NAME = "AlremexNative"
    }
}

fun isAllowedWebViewPage(rawUrl: String): Boolean {
    // A URL that does not parse is rejected. Query and fragment are not checked, so the start URL
    // with ?native=1 passes. An http URL, port 8443, the path /pwa or any user@ part fails.
    val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return false
    return (
        uri.scheme == "https" &&
            uri.host in setOf("sms.forwarder.example", "relay.forwarder.example") &&
            (uri.port == -1 || uri.port == 443) &&
            (uri.path == "/pwa/" || uri.path == "/pwa/index.html") &&
            uri.userInfo == null
    )
}
