// Makes up, on the host's side, for one way the JVM's HttpURLConnection (which Robolectric hands the
// app) differs from Android's: the JVM's refuses the method PATCH, Android's sends it. Used by the
// tests only, and only for the hosts they allow (the Drive stand-in): a connection to such a host
// is sent through java.net.http, which takes any method; every other connection stays the JVM's own.
package stubs

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

object AndroidHttpPatch {
    // JVM-wide, like the handler factory itself, so every Robolectric sandbox sees the same hosts.
    private const val HOSTS = "stubs.androidHttpPatch.hosts"

    // Made before the factory is set, so URLs built on it keep the JVM's own http handler.
    private val jvmHttp = URL("http://127.0.0.1/")

    private val handler = object : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection =
            if (url.authority in hosts()) AndroidConnection(url) else URL(jvmHttp, url.toExternalForm()).openConnection()
    }

    /** Connections to [authority] (host:port) send any method from now on. */
    fun allow(authority: String) {
        // The factory can be set once per JVM; a second try throws, and the first one stays.
        runCatching { URL.setURLStreamHandlerFactory { protocol -> handler.takeIf { protocol == "http" } } }
        System.setProperty(HOSTS, (hosts() + authority).joinToString(" "))
    }

    fun forget(authority: String) {
        System.setProperty(HOSTS, (hosts() - authority).joinToString(" "))
    }

    private fun hosts(): Set<String> = System.getProperty(HOSTS).orEmpty().split(' ').filter(String::isNotEmpty).toSet()

    private class AndroidConnection(url: URL) : HttpURLConnection(url) {
        private val body = ByteArrayOutputStream()
        private val response by lazy {
            val request = HttpRequest.newBuilder(url.toURI()).method(
                method,
                if (doOutput) HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()) else HttpRequest.BodyPublishers.noBody(),
            )
            requestProperties.forEach { (name, values) -> values.forEach { request.header(name, it) } }
            HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
        }

        // Takes any method with no check, while HttpURLConnection throws ProtocolException for an
        // unknown method or once connected.
        override fun setRequestMethod(method: String) {
            this.method = method
        }

        override fun getOutputStream(): OutputStream = body

        override fun connect() {
            response
        }

        override fun getResponseCode(): Int = response.statusCode()
        // Returns the body for any status; the JDK's connection throws an IOException here for 4xx
        // and 5xx responses.
        override fun getInputStream(): InputStream = response.body().inputStream()
        override fun getErrorStream(): InputStream? = response.body().inputStream().takeIf { responseCode >= 400 }
        override fun disconnect() = Unit
        override fun usingProxy() = false
    }
}
