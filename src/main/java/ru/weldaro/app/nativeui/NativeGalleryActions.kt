/*
 * Gives a native UI layer access to a gallery backend over HttpURLConnection. allowed() checks a
 * method and relative path against a fixed set of endpoints. request() performs one JSON or binary
 * call and reports its status and body. archive() streams several media downloads into one zip,
 * and media() passes a single download to a caller-supplied save callback. Only request()
 * registers its connection in the shared map, so cancel() and cancelAll() can disconnect it from
 * another thread. All four build their connections through connection(), which attaches the token
 * and cookie.
 */
package ru.weldaro.app.nativeui

import java.io.OutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal object NativeGalleryActions {
    /**
     * Keyed by the caller's id and concurrent because cancellation can come from other threads.
     * Reusing an id replaces the earlier entry, so only the latest connection under that id can be
     * cancelled.
     */
    private val connections = ConcurrentHashMap<String, HttpURLConnection>()
    /**
     * Matches a positive gallery id with no leading zero, or reels or stories, followed by exactly
     * 36 hex-or-hyphen characters.
     */
    private val uploadPath =
        Regex("^/api/v1/(?:galleries/[1-9][0-9]*|reels|stories)/uploads/[a-fA-F0-9-]{36}$")

    fun allowed(method: String, path: String): Boolean {
        // An unparseable string fails. The following check also rejects absolute URIs,
        // authority-bearing forms such as "//host/x", and fragments, so only a path with an
        // optional query passes.
        val uri = runCatching { URI(path) }.getOrNull() ?: return false
        if (
            uri.isAbsolute ||
            uri.rawAuthority != null ||
            uri.rawFragment != null
        ) return false
        val rawPath = uri.rawPath ?: return false

        if (uploadPath.matches(rawPath)) {
            // DELETE on an upload passes only without a query. Every method other than DELETE and
            // PUT fails.
            if (method == "DELETE") return uri.rawQuery == null
            if (method != "PUT") return false

            val query = uri.rawQuery ?: return false
            val parts = query.split('&')
            // Exactly three parts are required. Because associate keeps the last value for a
            // repeated key, "fileName=a&fileName=b&offset=0" yields two keys and fails the key-set
            // check. A malformed percent escape makes decode throw, which also returns false.
            if (parts.size != 3) return false

            val parameters = runCatching {
                parts.associate { part ->
                    val pair = part.split('=', limit = 2)
                    pair[0] to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
                }
            }.getOrNull() ?: return false
            if (parameters.keys != setOf("fileName", "offset", "totalSize")) return false

            val fileName = parameters["fileName"].orEmpty()
            // Measured after decoding, so "a%20b" counts as three characters.
            if (fileName.length !in 1..255) return false

            // A missing or non-numeric offset becomes -1 and fails, while "0" passes.
            val offset = parameters["offset"]?.toLongOrNull() ?: -1
            if (offset < 0) return false

            // Junk or "0" fails, so the declared total must be at least one byte.
            val totalSize = parameters["totalSize"]?.toLongOrNull() ?: 0
            return totalSize > 0
        }

        if (rawPath in setOf(
                "/api/v1/galleries/photos/random",
                "/api/v1/galleries/media/random",
            )
        ) {
            if (method != "GET") return false
            // With no query the request passes. Otherwise the query must be exactly limit=1 to
            // limit=12, so "limit=13" or "limit=0" fails.
            return uri.rawQuery?.matches(Regex("^limit=([1-9]|1[0-2])$")) ?: true
        }

        // Every remaining endpoint accepts no query at all.
        if (uri.rawQuery != null) return false
        return when {
            rawPath.matches(Regex("^/api/v1/galleries/[1-9][0-9]*/comments$")) ->
                method in setOf("GET", "POST")
            rawPath.matches(Regex("^/api/v1/galleries/[1-9][0-9]*/like$")) ->
                method == "PUT"
            rawPath.matches(Regex("^/api/v1/galleries/media/[1-9][0-9]*/like$")) ->
                method == "PUT"
            else -> false
        }
    }

    fun cancel(id: String) {
        // Removing before disconnecting means an unknown or already finished id is a no-op.
        connections.remove(id)?.disconnect()
    }

    fun cancelAll(prefix: String) {
        // The filter copies matching keys into a list first, so cancel() removes entries from the
        // map while iterating a snapshot.
        connections.keys
            .filter { it.startsWith(prefix) }
            .forEach(::cancel)
    }

    fun request(
        id: String,
        url: String,
        method: String,
        bytes: ByteArray?,
        binary: Boolean,
        token: String,
        cookie: String,
    ): Pair<Int, String> {
        val connection = connection(url, token, cookie).apply {
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Requested-With", "XMLHttpRequest")
        }
        // Registered before any I/O so that cancel() can interrupt a blocked write or read.
        connections[id] = connection
        return try {
            if (bytes != null) {
                connection.doOutput = true
                // The body is sent with its exact Content-Length instead of being buffered by the
                // connection.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.setRequestProperty(
                    "Content-Type",
                    if (binary) "application/octet-stream" else "application/json; charset=utf-8",
                )
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            // The error stream may be null, in which case the body becomes an empty string. Any
            // thrown exception yields status 599 with an empty body.
            val stream = if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            status to (stream?.bufferedReader()?.use { it.readText() }.orEmpty())
        } catch (_: Exception) {
            // Failed transfers are reported with status 599.
            599 to ""
        } finally {
            // The two-argument remove drops the entry only if it still maps to this connection, so
            // a newer request that reused the id stays cancellable.
            connections.remove(id, connection)
            connection.disconnect()
        }
    }

    fun archive(
        base: String,
        ids: List<Long>,
        token: String,
        cookie: String,
        output: OutputStream,
    ) {
        // Closing the zip also closes the output. Ids are fetched one after another, and any
        // non-200 status throws, aborting the rest with the exception propagated.
        ZipOutputStream(output).use { zip ->
            ids.forEach { id ->
                val connection = connection(
                    "${base.trimEnd('/')}/api/v1/galleries/media/$id/download",
                    token,
                    cookie,
                )
                try {
                    if (connection.responseCode != 200) {
                        throw IllegalStateException("Не удалось скачать файл. Проверьте соединение и доступ к альбому.")
                    }
                    val disposition = connection.getHeaderField("Content-Disposition").orEmpty()
                    // The extended filename* form is preferred over plain filename when both are
                    // present.
                    val encodedName = Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE)
                        .find(disposition)
                        ?.groupValues
                        ?.get(1)
                    val plainName = Regex("filename=\"?([^\";]+)", RegexOption.IGNORE_CASE)
                        .find(disposition)
                        ?.groupValues
                        ?.get(1)
                    val originalName = runCatching {
                        encodedName?.let {
                            // Plus signs are escaped first so URLDecoder keeps them literally. For
                            // example, "a+b%20c.jpg" decodes to "a+b c.jpg" rather than "a b
                            // c.jpg".
                            URLDecoder.decode(it.replace("+", "%2B"), "UTF-8")
                        } ?: plainName
                    }
                        .getOrNull()
                        ?.substringAfterLast('/')
                        ?.substringAfterLast('\\')
                        ?.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
                        ?.take(180)
                        ?.takeIf { it.isNotBlank() }
                        ?: "media-$id"
                    // The id prefix keeps equal server names apart, for example "42-photo.jpg" and
                    // "43-photo.jpg".
                    zip.putNextEntry(ZipEntry("$id-$originalName"))
                    connection.inputStream.use { input ->
                        input.copyTo(zip, bufferSize = 64 * 1024)
                    }
                    zip.closeEntry()
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    fun media(
        base: String,
        id: Long,
        token: String,
        cookie: String,
        save: (String, String, InputStream, Long) -> Unit,
    ) {
        // A zero or negative id throws IllegalArgumentException before any connection is opened.
        require(id > 0)
        val connection = connection(
            "${base.trimEnd('/')}/api/v1/galleries/media/$id/download",
            token,
            cookie,
        )
        try {
            if (connection.responseCode != 200) {
                throw IllegalStateException("Файл недоступен.")
            }
            // Parameters and case are dropped, so "Image/JPEG; charset=x" becomes "image/jpeg".
            val type = connection.contentType.orEmpty()
                .substringBefore(';')
                .trim()
                .lowercase(Locale.ROOT)
            // The extension comes from the content type, never from the server's filename.
            // Unlisted types throw.
            val extension = mapOf(
                "image/jpeg" to "jpg",
                "image/png" to "png",
                "image/gif" to "gif",
                "image/webp" to "webp",
                "image/heic" to "heic",
                "image/heif" to "heif",
                "video/mp4" to "mp4",
                "video/webm" to "webm",
                "video/quicktime" to "mov",
            )[type] ?: throw IllegalStateException("Ответ сервера не является фотографией или видео.")
            val disposition = connection.getHeaderField("Content-Disposition").orEmpty()
            val encodedName = Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE)
                .find(disposition)
                ?.groupValues
                ?.get(1)
            val plainName = Regex("filename=\"?([^\";]+)", RegexOption.IGNORE_CASE)
                .find(disposition)
                ?.groupValues
                ?.get(1)
            val decodedName = runCatching {
                encodedName?.let { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") } ?: plainName
            }.getOrNull().orEmpty()
            // The server's extension is dropped, and the whole name is kept when it has no dot.
            // For example, "dir/My pic.PNG" with type image/png becomes "My pic.png".
            val originalName = decodedName
                .substringAfterLast('/')
                .substringAfterLast('\\')
                .substringBeforeLast('.', decodedName)
                .replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_")
                .trim()
                .take(130)
                .ifBlank { "media-$id" }
            // The length passed to save is -1 when the server sends no Content-Length.
            connection.inputStream.use { input ->
                save("$originalName.$extension", type, input, connection.contentLengthLong)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Redirects are not followed, so a 3xx response surfaces as its status: request() returns it,
     * while archive() and media() throw. The token and cookie are attached only when non-blank.
     */
    private fun connection(url: String, token: String, cookie: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 90_000
            instanceFollowRedirects = false
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
            if (cookie.isNotBlank()) {
                setRequestProperty("Cookie", cookie)
            }
        }
}
