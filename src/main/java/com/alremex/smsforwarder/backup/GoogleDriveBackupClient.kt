/*
 * Stores and fetches a single backup file named ALREMEX-SMS-Backup.enc in Google Drive through the
 * Drive v3 REST API, and signs each request with the bearer token passed to the constructor.
 * download and upload both search first for that name among untrashed files and use the id of the
 * first match. upload then creates the file with POST or overwrites it with PATCH. All traffic
 * goes through request, which can point at another host and turns any non-2xx status into an
 * exception.
 */
package com.alremex.smsforwarder.backup

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

class GoogleDriveBackupClient(private val accessToken: String) {
    fun download(): JSONObject? {
        val query = URLEncoder.encode(
            "name='ALREMEX-SMS-Backup.enc' and trashed=false",
            Charsets.UTF_8.name()
        )

        val files = JSONObject(
            request(
                "https://www.googleapis.com/drive/v3/files?q=$query&fields=files(id,name,modifiedTime)"
            )
        ).optJSONArray("files")

        // A missing file gives null instead of an exception, so a caller can tell that no backup
        // exists from a failed request.
        if (files == null || files.length() == 0) return null

        // When several files share the name, only the first entry in the listing is used.
        val id = files.getJSONObject(0).getString("id")

        return JSONObject(
            request(
                "https://www.googleapis.com/drive/v3/files/${enc(id)}?alt=media"
            )
        )
    }

    fun upload(backup: JSONObject) {
        val query = URLEncoder.encode(
            "name='ALREMEX-SMS-Backup.enc' and trashed=false",
            Charsets.UTF_8.name()
        )

        val files = JSONObject(
            request(
                "https://www.googleapis.com/drive/v3/files?q=$query&fields=files(id)"
            )
        ).optJSONArray("files")

        var id: String? = null
        if (files != null && files.length() > 0) {
            id = files.getJSONObject(0).getString("id")
        }

        // A random boundary keeps the marker from turning up inside the JSON parts. The first part
        // holds the file metadata and the second holds the backup content, the order that Drive's
        // multipart upload expects.
        val boundary = "alremex_${UUID.randomUUID()}"
        val body = (
            "--$boundary\r\n" +
                "Content-Type: application/json; charset=UTF-8\r\n\r\n" +
                JSONObject()
                    .put("name", "ALREMEX-SMS-Backup.enc")
                    .put("mimeType", "application/json")
                + "\r\n--$boundary\r\n" +
                "Content-Type: application/json\r\n\r\n" +
                backup.toString() +
                "\r\n--$boundary--"
            ).toByteArray()

        request(
            if (id == null)
                "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart"
            else
                "https://www.googleapis.com/upload/drive/v3/files/${enc(id)}?uploadType=multipart",

            if (id == null) "POST" else "PATCH",
            body,
            "multipart/related; boundary=$boundary"
        )

        body.fill(0)
    }

    private fun request(
        url: String,
        method: String = "GET",
        body: ByteArray? = null,
        contentType: String = "application/json"
    ): String {
        val connection = (URL(url.replaceFirst(DEFAULT_BASE_URL, baseUrl)).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Authorization", "Bearer $accessToken")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", contentType)

                // The body is written here, before the response code is read.
                outputStream.use {
                    it.write(body)
                }
            }
        }
        try {
            val code = connection.responseCode

            // error throws IllegalStateException that carries the status, for example 401 or 404,
            // and the response body is not read.
            if (code !in 200..299) {
                error("Google Drive 요청 실패 ($code)")
            }

            return connection.inputStream.bufferedReader().use {
                it.readText()
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun enc(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    companion object {
        private const val DEFAULT_BASE_URL = "https://www.googleapis.com"
        /** The system property `alremex.drive.url`, when set, points the client at another Drive. */
        private val baseUrl: String get() = System.getProperty("alremex.drive.url") ?: DEFAULT_BASE_URL
    }
}
