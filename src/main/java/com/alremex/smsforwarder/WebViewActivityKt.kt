@file:JvmName("WebViewActivityKt")

package com.alremex.smsforwarder

import java.net.URI

fun isAllowedWebViewPage(rawUrl: String): Boolean {
    val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return false
    return (
        uri.scheme == "https" &&
            uri.host in setOf("sms.forwarder.example", "relay.forwarder.example") &&
            (uri.port == -1 || uri.port == 443) &&
            (uri.path == "/pwa/" || uri.path == "/pwa/index.html") &&
            uri.userInfo == null
    )
}
