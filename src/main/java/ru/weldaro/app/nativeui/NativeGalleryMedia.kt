/*
 * Answers WebView requests for gallery, reel and story media by fetching them over HTTP and
 * handing the body straight back as a WebResourceResponse. `matches` checks a path against the
 * allowed patterns, but `load` does not check it itself, so callers should test the path first.
 * `load` adds auth, cookie and range headers, then copies the status, a few upstream headers and
 * the body through. Each path that returns a stream disconnects the connection only when that
 * stream is closed.
 */
package ru.weldaro.app.nativeui

import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL

/** Streams whitelisted media API paths to the app origin; redirects and failures become a 503. */
object NativeGalleryMedia {
    /**
     * Ids must be positive with no leading zero and the whole path must match, so
     * "/api/v1/reels/42/poster" passes while "/api/v1/reels/042/poster" and any trailing query
     * fail.
     */
    private val paths = Regex(
        "^/api/v1/(?:galleries/media/[1-9][0-9]*/(file|thumbnail|poster)|" +
            "galleries/admin/media/[1-9][0-9]*/(preview|poster)|" +
            "reels/[1-9][0-9]*/(media|poster)|" +
            "stories/(?:archive/)?[1-9][0-9]*/media)$",
    )
    /**
     * Allows a single range with either end optional, such as "bytes=0-" or "bytes=-500"; a
     * multi-range value like "bytes=0-1,5-9" fails.
     */
    private val rangePattern = Regex("^bytes=[0-9]*-[0-9]*$")

    fun matches(path: String): Boolean = paths.matches(path)

    fun load(
        url: String,
        token: String,
        cookie: String,
        range: String?,
    ): WebResourceResponse {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 30_000
            // Any 3xx therefore reaches the check below and becomes a 503 instead of being
            // followed.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "image/*,video/*;q=0.9,*/*;q=0.5")
            // Asking for an uncompressed body keeps the upstream Content-Length and Content-Range
            // true for the bytes passed through.
            setRequestProperty("Accept-Encoding", "identity")
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            if (cookie.isNotBlank()) setRequestProperty("Cookie", cookie)
            // A range that fails the pattern is dropped, and the request goes out as a full fetch.
            if (range != null && rangePattern.matches(range)) {
                setRequestProperty("Range", range)
            }
        }
        return try {
            // Reading the status sends the request, so network failures from here on land in the
            // catch below.
            val code = connection.responseCode
            if (code in 300..399) {
                connection.disconnect()
                unavailable()
            } else {
                // Drops parameters, turning "video/mp4; codecs=avc1" into "video/mp4"; the
                // encoding argument is passed as null.
                val mime = connection.contentType?.substringBefore(';')
                val headers = mutableMapOf(
                    "Cache-Control" to "private, no-store",
                    "Access-Control-Allow-Origin" to "https://appassets.androidplatform.net",
                    "Access-Control-Expose-Headers" to "Content-Length,Content-Range,Accept-Ranges",
                )
                // Only these upstream headers are copied, and any header absent upstream is
                // skipped.
                listOf(
                    "Content-Length",
                    "Content-Range",
                    "Accept-Ranges",
                    "X-Content-Type-Options",
                ).forEach { name ->
                    connection.getHeaderField(name)?.let { headers[name] = it }
                }
                // Non-2xx bodies come from errorStream, which can be null and is then swapped for
                // an empty stream, while the upstream status is still passed on.
                val raw = if (code in 200..299) connection.inputStream else connection.errorStream
                // Disconnects once the WebView has finished reading the body.
                val stream = object : FilterInputStream(raw ?: ByteArrayInputStream(ByteArray(0))) {
                    override fun close() {
                        try {
                            super.close()
                        } finally {
                            connection.disconnect()
                        }
                    }
                }
                WebResourceResponse(
                    mime ?: "application/octet-stream",
                    null,
                    code,
                    connection.responseMessage?.takeIf { it.isNotBlank() } ?: "Media response",
                    headers,
                    stream,
                )
            }
        } catch (_: Exception) {
            connection.disconnect()
            unavailable()
        }
    }

    /**
     * Empty-bodied 503, shared by the redirect and exception paths.
     */
    private fun unavailable(): WebResourceResponse = WebResourceResponse(
        "text/plain",
        "UTF-8",
        503,
        "Media unavailable",
        mapOf("Cache-Control" to "no-store"),
        ByteArrayInputStream(ByteArray(0)),
    )
}
