/*
 * Fetches the private-message inbox with a bearer token, returning the status code and body text;
 * errors inside the request become 599 with an empty body. shouldNotify separately filters
 * messages for notification.
 */
package ru.weldaro.app.nativeui

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object NativePrivateMessageInbox {
    fun poll(base: String, token: String): Pair<Int, String> {
        return if (token.isBlank()) {
            // A blank token short-circuits to 401 without opening a connection.
            401 to ""
        } else {
        val connection = URL("${base.trimEnd('/')}/api/v1/private-messages/inbox").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            val status = connection.responseCode
            // Non-2xx responses read the error stream, which may be null and then gives an empty
            // body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // The response body is read up to 262144 characters at most
            val body = stream?.let { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                    val builder = StringBuilder()
                    val buffer = CharArray(4096)
                    while (builder.length < 262144) {
                        // Each read asks for at most the space left, so with 262000 characters
                        // held the next read requests 144 and the loop stops at the cap.
                        val read = reader.read(buffer, 0, minOf(4096, 262144 - builder.length))
                        if (read < 0) break
                        builder.append(buffer, 0, read)
                    }
                    builder.toString()
                }
            }
            status to body.orEmpty()
        } catch (_: Exception) {
            599 to ""
        } finally {
            connection.disconnect()
        }
        }
    }

    /**
     * Requires owner to match recipient and differ from the peer id as text, with a positive
     * message id above lastShown.
     */
    fun shouldNotify(
        owner: String,
        recipient: String,
        peer: Int,
        message: Long,
        lastShown: Long,
    ): Boolean = owner.isNotBlank() && owner == recipient && peer > 0 && peer.toString() != owner && message > 0 && message > lastShown
}
