/*
 * Sends a reply typed in a notification directly to the private-message endpoint with
 * HttpURLConnection. It reports failures as a status code and body pair instead of throwing, and
 * it builds a stable client id for the reply.
 */
package ru.weldaro.app.nativeui

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

object NativeNotificationReply {
    fun clientId(owner: String, peer: Int, source: String, text: String): String {
        val material = "$owner:$peer:$source:$text".toByteArray(Charsets.UTF_8)
        // nameUUIDFromBytes yields a name-based UUID, so the same owner, peer, source and text
        // always give the same id, including on retries.
        return "notification-" + UUID.nameUUIDFromBytes(material)
    }

    @Throws(IOException::class)
    fun send(base: String, token: String, peer: Int, body: String): Pair<Int, String> {
        // These checks return 422 without any network request. The 30,000 limit counts UTF-16
        // chars, not bytes.
        if (peer <= 0 || token.isBlank() || body.length > 30_000) return 422 to ""
        // URL construction and openConnection sit outside the try, so their IOExceptions still
        // propagate as declared.
        val url = URL(base.trimEnd('/') + "/api/v1/private-messages/with/$peer/send")
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 4_000
            connection.readTimeout = 4_000
            // Redirects are not followed, so a 3xx status comes back to the caller as is.
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Authorization", "Bearer $token")
            val bytes = body.toByteArray(Charsets.UTF_8)
            // The fixed length uses the UTF-8 byte count, which differs from body.length when
            // multibyte characters are present.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { output -> output.write(bytes) }
            val status = connection.responseCode
            // errorStream can be null, in which case text ends up empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader ->
                    reader.readText().take(128_000)
                }
            }.orEmpty()
            status to text
        } catch (_: Exception) {
            // Any exception after the connection is opened becomes status 599 with an empty body.
            599 to ""
        } finally {
            connection.disconnect()
        }
    }
}
