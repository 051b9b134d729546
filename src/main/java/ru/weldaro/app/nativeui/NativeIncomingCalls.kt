/*
 * Makes one authenticated GET for incoming calls and returns the status with the body text,
 * without parsing it. A blank token returns 401 at once with no network request, and a thrown
 * exception gives 599. `Gate` keeps a per-account record of call ids so each ringing call is
 * accepted once. Call `changeAccount` before `shouldShow` so ids from the previous account are
 * dropped.
 */
package ru.weldaro.app.nativeui

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/** Polls incoming calls with a bearer token; returns the status code and body (599 on failure). */
object NativeIncomingCalls {
    fun poll(base: String, token: String): Pair<Int, String> {
        if (token.isBlank()) return 401 to ""
        val connection = URL("${base.trimEnd('/')}/api/v1/calls?action=incoming")
            .openConnection() as HttpURLConnection
        return try {
            connection.apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
            }
            val code = connection.responseCode
            // errorStream may be null, which leaves the body empty through orEmpty below.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8), 8192) }?.use { reader ->
                val output = StringBuilder()
                val buffer = CharArray(4096)
                // Stops at 262144 chars, and each read is shrunk to the space left, so a longer
                // body is cut off at exactly that length.
                while (output.length < 256 * 1024) {
                    val read = reader.read(buffer, 0, minOf(buffer.size, 256 * 1024 - output.length))
                    if (read < 0) break
                    output.append(buffer, 0, read)
                }
                output.toString()
            }.orEmpty()
            code to body
        } catch (_: Exception) {
            // Connect, timeout and read errors all end here.
            599 to ""
        } finally {
            connection.disconnect()
        }
    }

    /** Remembers recently shown call ids for the current account so a call is prompted only once. */
    class Gate {
        private var account = ""
        /**
         * Insertion order makes first() the oldest id, which the cap below evicts.
         */
        private val shown = linkedSetOf<Long>()

        fun changeAccount(value: String) {
            // Setting the same account again keeps its history.
            if (account != value) {
                account = value
                shown.clear()
            }
        }

        fun shouldShow(id: Long, state: String): Boolean {
            // Because of short-circuiting, the id is added only when it is positive and the state
            // is ringing or connecting; a repeated id fails the add.
            if (id <= 0L || state !in setOf("ringing", "connecting") || !shown.add(id)) return false
            // With a cap of 64, the 65th id evicts the oldest, so that evicted call could be
            // accepted again.
            if (shown.size > 64) shown.remove(shown.first())
            return true
        }

        fun clear() {
            account = ""
            shown.clear()
        }
    }
}
