// Stand-in for the Google Drive REST API (v3) that backup/GoogleDriveBackupClient.kt calls, used by
// the tests only: a small working server on 127.0.0.1 keeping files in memory. It serves what the
// client sends: a file list by name (`q=name='…' and trashed=false`), a download (`alt=media`), and
// multipart uploads that create a file (POST) or replace one (PATCH). Every call must carry the
// bearer token it was given. Point the client at [url] with the system property alremex.drive.url.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class GoogleDriveStandIn(private val token: String) : AutoCloseable {
    private class DriveFile(val id: String, var name: String, var content: ByteArray, var modifiedTime: Instant)

    private val files = mutableListOf<DriveFile>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val authority = "127.0.0.1:${server.address.port}"
    val url = "http://$authority"

    init {
        server.createContext("/") { exchange ->
            try {
                synchronized(files) { serve(exchange) }
            } finally {
                exchange.close()
            }
        }
        server.start()
        AndroidHttpPatch.allow(authority)
    }

    private fun serve(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") return reply(exchange, 401, error(401))
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val id = path.substringAfterLast('/')
        val file = files.firstOrNull { it.id == id }
        when {
            exchange.requestMethod == "GET" && path == "/drive/v3/files" -> {
                // Only a name='…' clause of q is read, and a q without one lists every file; the
                // real API evaluates the whole query, including trashed=false, and pages long
                // results, where this returns every match at once.
                val name = Regex("name='([^']*)'").find(query["q"].orEmpty())?.groupValues?.get(1)
                val matches = files.filter { name == null || it.name == name }.map {
                    // modifiedTime is sent whether or not the fields parameter asks for it, while
                    // Drive v3 returns only the fields requested beyond its default set.
                    JSONObject().put("id", it.id).put("name", it.name).put("modifiedTime", it.modifiedTime.toString())
                }
                reply(exchange, 200, JSONObject().put("files", JSONArray(matches)).toString().toByteArray())
            }
            exchange.requestMethod == "GET" && path.startsWith("/drive/v3/files/") && query["alt"] == "media" ->
                if (file == null) reply(exchange, 404, error(404)) else reply(exchange, 200, file.content)
            exchange.requestMethod == "POST" && path == "/upload/drive/v3/files" && query["uploadType"] == "multipart" -> {
                val (metadata, media) = multipart(exchange)
                val created = DriveFile(UUID.randomUUID().toString(), metadata.optString("name", "Untitled"), media, Instant.now())
                files += created
                reply(exchange, 200, JSONObject().put("id", created.id).put("name", created.name).toString().toByteArray())
            }
            exchange.requestMethod == "PATCH" && path.startsWith("/upload/drive/v3/files/") && query["uploadType"] == "multipart" -> {
                if (file == null) return reply(exchange, 404, error(404))
                val (metadata, media) = multipart(exchange)
                file.name = metadata.optString("name", file.name)
                file.content = media
                file.modifiedTime = Instant.now()
                reply(exchange, 200, JSONObject().put("id", file.id).put("name", file.name).toString().toByteArray())
            }
            else -> reply(exchange, 404, error(404))
        }
    }

    /** A multipart/related body: the metadata JSON part, then the media part. */
    private fun multipart(exchange: HttpExchange): Pair<JSONObject, ByteArray> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        // ISO-8859-1 maps each byte to one char, so the media bytes come back unchanged.
        val parts = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1).split("--$boundary")
            .drop(1).dropLast(1).map { it.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
        require(parts.size == 2)
        return JSONObject(parts[0]) to parts[1].toByteArray(Charsets.ISO_8859_1)
    }

    /**
     * Drive's error bodies also carry a message and an errors list; this one has the code alone.
     */
    private fun error(code: Int) = JSONObject().put("error", JSONObject().put("code", code)).toString().toByteArray()

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() {
        AndroidHttpPatch.forget(authority)
        server.stop(0)
    }
}
