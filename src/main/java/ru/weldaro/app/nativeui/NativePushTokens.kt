package ru.weldaro.app.nativeui

import java.net.HttpURLConnection
import java.net.URL

/**
 * Registers/unregisters this device's push token with the backend using
 * the native session token.
 */
object NativePushTokens {
    /**
     * The allowed characters include no quote or backslash, so a matching token can go into the
     * JSON body unescaped.
     */
    private val tokenRegex = Regex("^[A-Za-z0-9_:\\-]{20,255}$")

    /** Registers (register=true) or unregisters (register=false); returns HTTP status, or 599 on failure. */
    fun send(base: String, session: String, token: String, register: Boolean = true): Int {
        // Local rejections reuse HTTP codes without sending a request: 401 for no session, 422 for
        // a malformed token.
        if (session.isBlank()) return 401
        if (!tokenRegex.matches(token)) return 422
        val endpoint = if (register) "push-tokens/register" else "push-tokens/unregister"
        val connection = URL("${base.trimEnd('/')}/api/v1/$endpoint").openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                // A 3xx is returned as the status rather than resending the bearer header to the
                // redirect target.
                instanceFollowRedirects = false
                connectTimeout = 4_000
                readTimeout = 4_000
                doOutput = true
                setRequestProperty("Authorization", "Bearer $session")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val body = """{"platform":"android","token":"$token"}""".toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            // Close the response stream, which may be null.
            (if (status in 200..299) connection.inputStream else connection.errorStream)?.close()
            status
        } catch (e: Exception) {
            // Timeouts and I/O errors also end up here.
            599
        } finally {
            connection.disconnect()
        }
    }
}
