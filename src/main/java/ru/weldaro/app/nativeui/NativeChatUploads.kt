/*
 * Collects a file in ordered chunks per operation id into a temp file under root, then sends it as
 * one multipart POST to the chat media endpoint once the last byte arrives. chunk validates the
 * input, then under the uploads lock creates or checks the entry and appends. The final chunk
 * sends outside the lock after registering its connection, which cancel can disconnect. Each call
 * returns a status and body pair.
 */
package ru.weldaro.app.nativeui

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class NativeChatUploads(private val root: File) {
    /**
     * Check-then-act steps on entries and their fields run inside synchronized(uploads).
     */
    private val uploads = ConcurrentHashMap<String, Upload>()

    fun chunk(
        operation: String,
        room: Int,
        name: String,
        mime: String,
        type: String,
        total: Long,
        offset: Long,
        bytes: ByteArray,
        base: String,
        token: String,
        cookie: String
    ): Pair<Int, String> {
        // Rejects bad input before any state changes. Room 0 and Int.MIN_VALUE are refused because
        // the sign picks roomId or peerId, and negating Int.MIN_VALUE overflows. A chunk must fit
        // inside total: offset 100 with 50 bytes needs total of at least 150.
        if (!Regex("^[a-zA-Z0-9-]{1,80}$").matches(operation) ||
            room == 0 || room == Int.MIN_VALUE ||
            bytes.isEmpty() || bytes.size > 2_097_152 ||
            total !in 1..167_772_160 || offset < 0 || offset + bytes.size > total ||
            type !in setOf("img", "audio", "video", "video_note", "file") ||
            !Regex("^[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+$").matches(mime)
        ) return 422 to ""

        val upload = synchronized(uploads) {
            // Only a chunk at offset 0 with an unknown id opens an upload, and at most two may be
            // open at once.
            if (offset == 0L && !uploads.containsKey(operation)) {
                if (uploads.size >= 2) return 429 to ""
                root.mkdirs()
                val file = File.createTempFile("chat-", ".part", root)
                uploads[operation] = Upload(
                    file,
                    token,
                    cookie,
                    room,
                    name.replace(Regex("[\\\"\\r\\n\\\\/]"), "_").take(180),
                    mime,
                    type,
                    total
                )
            }
            val found = uploads[operation] ?: return 409 to ""
            // Later chunks must repeat the first chunk's fields and start exactly where the
            // previous one ended. Once sending has set the connection, late chunks get 409.
            if (found.token != token || found.cookie != cookie || found.room != room ||
                found.total != total || found.type != type || found.mime != mime ||
                found.sent != offset || found.connection != null
            ) return 409 to ""
            found.file.appendBytes(bytes)
            found.sent += bytes.size
            // Only the chunk that makes sent equal total leaves the lock with the entry to send.
            if (found.sent != total) return 200 to """{"offset":${found.sent}}"""
            found
        }
        val boundary = "----Dvizhenie73" + UUID.randomUUID().toString().replace("-", "")
        // A negative room becomes a peer id: -42 gives peerId=42.
        val peer = if (room > 0) {
            "roomId=$room"
        } else {
            "peerId=${-room}"
        }
        val uploadUrl = base.trimEnd('/') + "/api/v1/upload/chat-media?$peer&type=$type"
        val connection = URL(uploadUrl).openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 120_000
            instanceFollowRedirects = false
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
            if (cookie.isNotBlank()) setRequestProperty("Cookie", cookie)
        }
        return try {
            synchronized(uploads) {
                // If cancel removed or replaced the entry between the two locked sections, nothing
                // is sent, and finally still deletes the file.
                if (uploads[operation] !== upload) {
                    return 499 to ""
                }
                upload.connection = connection
            }
            val head = ("--$boundary\r\nContent-Disposition: form-data; " +
                "name=\"file\"; filename=\"${upload.name}\"\r\nContent-Type: $mime\r\n\r\n")
                .toByteArray(Charsets.UTF_8)
            val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
            // The length is exact because the file holds exactly total bytes: a 40-byte head,
            // total 1000 and a 10-byte tail give 1050.
            connection.setFixedLengthStreamingMode(head.size + total + tail.size)
            connection.outputStream.use { out ->
                out.write(head)
                upload.file.inputStream().use { input -> input.copyTo(out, 65_536) }
                out.write(tail)
            }
            val status = connection.responseCode
            val response = (if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            status to response
        } catch (_: Exception) {
            599 to ""
        } finally {
            connection.disconnect()
            // The two-argument remove drops the entry only if it is still this upload, so a newer
            // entry under the same id survives.
            uploads.remove(operation, upload)
            upload.file.delete()
        }
    }

    fun cancel(operation: String) {
        synchronized(uploads) {
            uploads.remove(operation)?.also {
                it.connection?.disconnect()
                it.file.delete()
            }
        }
    }

    fun close() {
        // Copies the keys first so cancel can remove entries during the loop.
        uploads.keys.toList().forEach(::cancel)
    }

    private data class Upload(
        val file: File,
        val token: String,
        val cookie: String,
        val room: Int,
        val name: String,
        val mime: String,
        val type: String,
        val total: Long,
        var sent: Long = 0L,
        var connection: HttpURLConnection? = null,
    )
}
