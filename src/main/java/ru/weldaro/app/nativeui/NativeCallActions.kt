/*
 * Posts an accept or reject decision for a call and reports the outcome as one HTTP status code.
 * Input and credential checks return early without any network use, and exceptions inside the
 * request become 599.
 */
package ru.weldaro.app.nativeui

import java.net.HttpURLConnection
import java.net.URL

object NativeCallActions {
    private val allowedActions = setOf("accept", "reject")

    fun send(
        base: String,
        token: String,
        cookie: String,
        action: String,
        callId: Long
    ): Int {
        // 422 covers a non-positive id or an action outside the set, which also keeps the
        // hand-built JSON payload limited to known text.
        if (callId <= 0 || action !in allowedActions) return 422
        if (token.isBlank() && cookie.isBlank()) return HttpURLConnection.HTTP_UNAUTHORIZED

        // URL parsing and opening run before the try, so their exceptions reach the caller instead
        // of becoming 599.
        val connection = URL(base.trimEnd('/') + "/api/v1/calls").openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            // A bearer token takes precedence, and the cookie is sent only when the token is
            // blank.
            if (token.isNotBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            } else {
                connection.setRequestProperty("Cookie", cookie)
            }
            val payload = """{"action":"$action","callId":$callId}"""
                .toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { stream -> stream.write(payload) }
            val responseCode = connection.responseCode
            // The body is read and discarded, and the safe call covers an error stream that can be
            // null.
            val body = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            body?.use { stream -> stream.readBytes() }
            responseCode
        } catch (_: Exception) {
            599
        } finally {
            connection.disconnect()
        }
    }
}
