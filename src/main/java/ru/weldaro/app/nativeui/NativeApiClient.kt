/*
 * Wraps the server's JSON HTTP API for sign-in, sessions, profile, linked socials, room chat,
 * private messages and file uploads. Each public call builds a path and an optional JSON body,
 * then hands off to request, get or requestArray. These open an HttpURLConnection on a URL built
 * by resolveUrl and turn the outcome into a NativeApiResult: Success with the parser's value,
 * HttpError with a message from safeErrorMessage, Timeout, NetworkError or InvalidResponse. The
 * multipart uploads and downloadImage build their own connections but map results the same way.
 * The only shared state touched is NativeApiOrigin, reached through invalidateNativeBaseOnFailure
 * after transport failures; every call does blocking network I/O on the calling thread.
 */
package ru.weldaro.app.nativeui

import android.net.Uri
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl is never used as-is: resolveUrl passes it through NativeApiOrigin.baseFor, and the
 * failure hook checks it with NativeApiOrigin.trusted. userAgent is sent as the User-Agent header
 * on every request, including uploads and image downloads.
 */
class NativeApiClient(
    private val baseUrl: String,
    private val userAgent: String = "Dvizhenie73-Android"
) {
    fun captchaConfig(page: String): NativeApiResult<NativeCaptchaConfig> {
        // Uri.encode keeps characters such as spaces, & or = inside the single page query value
        // instead of letting them start new parameters.
        val encoded = Uri.encode(page)
        // The empty access token makes request skip the Authorization header, so this call is made
        // without credentials.
        return get("/api/v1/auth/captcha-config?page=$encoded", "", NativeCaptchaConfig::fromJson)
    }

    fun login(
        login: String,
        password: String,
        captchaToken: String?,
        rememberMe: Boolean = true
    ): NativeApiResult<NativeAuthSession> {
        val body = JSONObject()
            .put("login", login)
            .put("password", password)
            .put("rememberMe", rememberMe)
            .also { json -> if (!captchaToken.isNullOrBlank()) json.put("captchaToken", captchaToken) }
        return request("POST", "/api/v1/auth/login", "", body.toString(), NativeAuthSession::fromJson)
    }

    fun register(
        username: String,
        fullName: String,
        email: String,
        password: String,
        passwordConfirm: String,
        sex: String,
        captchaToken: String?,
        personalDataConsent: Boolean = false,
        termsAccepted: Boolean = false,
        referralCode: String? = null
    ): NativeApiResult<NativeAuthSession> {
        // Both consent flags are always sent and default to false, so a caller must pass true
        // explicitly for the server to see consent.
        val body = JSONObject()
            .put("username", username)
            .put("fullName", fullName)
            .put("email", email)
            .put("password", password)
            .put("passwordConfirm", passwordConfirm)
            .put("sex", sex)
            .put("personalDataConsent", personalDataConsent)
            .put("termsAccepted", termsAccepted)
            .also { json ->
                if (!referralCode.isNullOrBlank()) {
                    // The referral code is trimmed and upper-cased, so " ab12 " is sent as "AB12".
                    // Locale.ROOT keeps the case mapping independent of the device language. Null
                    // or blank codes leave the key out.
                    json.put("referralCode", referralCode.trim().uppercase(Locale.ROOT))
                }
            }
            .also { json -> if (!captchaToken.isNullOrBlank()) json.put("captchaToken", captchaToken) }
        return request("POST", "/api/v1/auth/register", "", body.toString(), NativeAuthSession::fromJson)
    }

    fun profile(accessToken: String): NativeApiResult<NativeProfile> {
        return get("/api/v1/profile", accessToken, NativeProfile::fromJson)
    }

    fun authMe(accessToken: String): NativeApiResult<NativeAuthUser> {
        return get("/api/v1/auth/me", accessToken, NativeAuthUser::fromJson)
    }

    fun refreshSession(refresh: String, rotationId: String? = null): NativeApiResult<NativeAuthSession> {
        val body = JSONObject()
            .put("refreshToken", refresh)
            .also { json -> if (rotationId != null) json.put("rotationId", rotationId) }
        return request("POST", "/api/v1/auth/refresh", "", body.toString(), NativeAuthSession::fromJson)
    }

    fun exchangeNativeCode(code: String, verifier: String): NativeApiResult<NativeAuthSession> {
        // Exchanges a one-time code plus its verifier for a session; no Authorization header is
        // sent.
        val body = JSONObject().put("code", code).put("verifier", verifier)
        return request("POST", "/api/v1/auth/native-code", "", body.toString(), NativeAuthSession::fromJson)
    }

    fun telegramStart(state: String, challenge: String, remember: Boolean): NativeApiResult<JSONObject> {
        val body = JSONObject().put("state", state).put("challenge", challenge).put("remember", remember)
        // The identity parser { it } returns the raw response object, so callers read the fields
        // themselves. This path, like the complete step below, sits outside the /api/v1 prefix.
        return request("POST", "/auth/telegram/native/start", "", body.toString()) { it }
    }

    fun telegramComplete(flowId: String, idToken: String): NativeApiResult<JSONObject> {
        val body = JSONObject().put("flowId", flowId).put("idToken", idToken)
        return request("POST", "/auth/telegram/native/complete", "", body.toString()) { it }
    }

    /**
     * Unlike refreshSession, this call is authorised by the access token in the header rather than
     * by a refresh token in the body.
     */
    fun enrollSession(access: String, remember: Boolean): NativeApiResult<NativeAuthSession> {
        val body = JSONObject().put("rememberMe", remember)
        return request(
            "POST",
            "/api/v1/auth/persistence",
            access,
            body.toString(),
            NativeAuthSession::fromJson
        )
    }

    /**
     * The refresh token in the body identifies the session to end; no access token is sent.
     */
    fun revokeSession(refresh: String): NativeApiResult<NativeActionResult> {
        val body = JSONObject().put("refreshToken", refresh)
        return request(
            "POST",
            "/api/v1/auth/logout-device",
            "",
            body.toString(),
            NativeActionResult::fromJson
        )
    }

    /**
     * The payload is sent unchanged, so the caller decides which profile fields it contains.
     */
    fun updateProfile(accessToken: String, payload: JSONObject): NativeApiResult<NativeActionResult> {
        return request("PUT", "/api/v1/profile", accessToken, payload.toString(), NativeActionResult::fromJson)
    }

    fun privacy(accessToken: String): NativeApiResult<NativePrivacy> {
        return get("/api/v1/profile/privacy", accessToken, NativePrivacy::fromJson)
    }

    fun updatePrivacy(accessToken: String, payload: JSONObject): NativeApiResult<NativeActionResult> {
        return request(
            "PUT",
            "/api/v1/profile/privacy",
            accessToken,
            payload.toString(),
            NativeActionResult::fromJson
        )
    }

    fun linkedSocials(accessToken: String): NativeApiResult<List<NativeLinkedSocial>> {
        // requestArray is used because this endpoint answers with a top-level JSON array. Entries
        // that are not objects become empty objects, so the list always has the same length as the
        // array.
        return requestArray("GET", "/api/v1/profile/socials", accessToken, null) { items ->
            List(items.length()) { index ->
                NativeLinkedSocial.fromJson(items.optJSONObject(index) ?: JSONObject())
            }
        }
    }

    fun createNativeWebSession(accessToken: String, returnPath: String): NativeApiResult<NativeWebSession> {
        // The return path is percent-encoded into the query, and the POST has a null body, so no
        // Content-Type header is set and nothing is written.
        val encodedReturnPath = Uri.encode(returnPath)
        return request(
            "POST",
            "/api/v1/auth/native-session?returnPath=$encodedReturnPath",
            accessToken,
            null,
            NativeWebSession::fromJson
        )
    }

    fun unlinkSocial(accessToken: String, id: Long): NativeApiResult<NativeActionResult> {
        return request(
            "DELETE",
            "/api/v1/profile/socials/$id",
            accessToken,
            null,
            NativeActionResult::fromJson
        )
    }

    fun uploadAvatar(
        accessToken: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray
    ): NativeApiResult<NativeAvatarResult> {
        // Same multipart flow as uploadCover, but with the 5 MB limit and the avatar endpoint.
        return uploadProfilePhoto(accessToken, fileName, mimeType, bytes, cover = false)
    }

    fun uploadCover(
        accessToken: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray
    ): NativeApiResult<NativeAvatarResult> {
        return uploadProfilePhoto(accessToken, fileName, mimeType, bytes, cover = true)
    }

    private fun uploadProfilePhoto(
        accessToken: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        cover: Boolean
    ): NativeApiResult<NativeAvatarResult> {
        // The limits are 5 × 1024 × 1024 = 5,242,880 bytes for an avatar and 12 × 1024 × 1024 =
        // 12,582,912 bytes for a cover. A file of exactly that size still passes.
        val maxBytes = if (cover) 12 * 1024 * 1024 else 5 * 1024 * 1024
        // Empty or oversized files are rejected before any connection opens, with a locally made
        // 413. Callers therefore see the same status they would get from a server-side size
        // rejection.
        if (bytes.isEmpty() || bytes.size > maxBytes) {
            return NativeApiResult.HttpError(
                413,
                if (cover) {
                    "Обложка должна быть не больше12 МБ."
                } else {
                    "Аватар должен быть не больше5 МБ."
                }
            )
        }

        // The 32 hex digits of a random UUID make the boundary unlikely to occur inside the image
        // bytes, which a multipart body requires.
        val boundary = "----Dvizhenie73Avatar${UUID.randomUUID().toString().replace("-", "")}"
        // Any failure while building the URL or opening the connection, including a malformed
        // base, ends as NetworkError before anything is sent.
        val connection = try {
            (URL(resolveUrl(if (cover) "/api/v1/profile/cover" else "/api/v1/profile/avatar"))
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                // Redirects are not followed, so a 3xx reply reaches the HttpError branch with
                // safeErrorMessage's generic status text.
                instanceFollowRedirects = false
                // Timeouts are in milliseconds: 12 s to connect and 30 s per read. The read limit
                // is longer than the 20 s used for JSON calls.
                connectTimeout = 12_000
                readTimeout = 30_000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
        } catch (_: Exception) {
            invalidateNativeBaseOnFailure()
            return NativeApiResult.NetworkError
        }

        try {
            // use closes the output stream after the closing delimiter. The request is only
            // complete once the stream is closed and responseCode is read below.
            connection.outputStream.use { output ->
                // Drop control characters and quotes so the name cannot break the multipart header.
                val safeFileName = fileName.filter { it.code >= 32 && it != '\u007F' && it != '"' }.take(120)
                // The part header is the boundary line, a Content-Disposition naming the form
                // field file, and a Content-Type taken unchanged from mimeType. The blank line
                // after it separates the headers from the raw bytes.
                output.write(
                    (
                        "--$boundary\r\n" +
                            "Content-Disposition: form-data; name=\"file\"; filename=\"$safeFileName\"\r\n" +
                            "Content-Type: $mimeType\r\n\r\n"
                        ).toByteArray(StandardCharsets.UTF_8)
                )
                output.write(bytes)
                // The closing delimiter is the boundary followed by --, preceded by CRLF so it
                // starts on its own line after the file bytes.
                output.write("\r\n--$boundary--\r\n".toByteArray(StandardCharsets.UTF_8))
            }
        } catch (_: Exception) {
            // The finally block further down is not reached from here, so the connection is closed
            // explicitly. A timeout during this write counts as NetworkError, not Timeout.
            connection.disconnect()
            invalidateNativeBaseOnFailure()
            return NativeApiResult.NetworkError
        }

        return try {
            // Reading responseCode sends the request if needed and waits for the status. A non-2xx
            // status does not throw; it selects errorStream instead.
            val responseCode = connection.responseCode
            val responseText = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }?.let { stream -> readUtf8(stream) }.orEmpty()
            if (responseCode in 200..299) {
                // Unlike request, a blank success body is not replaced with {}: JSONObject("")
                // throws, and the generic catch turns that into InvalidResponse.
                NativeApiResult.Success(NativeAvatarResult.fromJson(JSONObject(responseText)))
            } else {
                NativeApiResult.HttpError(responseCode, safeErrorMessage(responseCode, responseText))
            }
        } catch (_: SocketTimeoutException) {
            invalidateNativeBaseOnFailure()
            NativeApiResult.Timeout
        } catch (_: IOException) {
            invalidateNativeBaseOnFailure()
            NativeApiResult.NetworkError
        } catch (_: Exception) {
            // Reaching this branch means the server answered but the body could not be parsed, so
            // the shared base is left alone.
            NativeApiResult.InvalidResponse
        } finally {
            // Runs on every path that got past the write step, closing the connection after
            // success and after each caught failure.
            connection.disconnect()
        }
    }

    /**
     * rawUrl goes through resolveUrl, so it is treated as a path under the base: a leading slash
     * is added if missing, and any value is appended to the base.
     */
    fun downloadImage(accessToken: String, rawUrl: String): NativeApiResult<ByteArray> {
        val connection = try {
            (URL(resolveUrl(rawUrl)).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                instanceFollowRedirects = false
                connectTimeout = 12_000
                readTimeout = 25_000
                setRequestProperty("Accept", "image/*")
                setRequestProperty("User-Agent", userAgent)
                // The token is optional here: a blank token sends the request without an
                // Authorization header.
                if (accessToken.isNotBlank()) setRequestProperty("Authorization", "Bearer $accessToken")
            }
        } catch (_: Exception) {
            invalidateNativeBaseOnFailure()
            return NativeApiResult.NetworkError
        }

        return try {
            val responseCode = connection.responseCode
            if (responseCode in 200..299) {
                // The whole body is read into memory as it arrives. For non-2xx replies the error
                // body is never read; a fixed message is returned instead.
                NativeApiResult.Success(connection.inputStream.use { it.readBytes() })
            } else {
                NativeApiResult.HttpError(responseCode, "Не удалось загрузить изображение.")
            }
        } catch (_: SocketTimeoutException) {
            invalidateNativeBaseOnFailure()
            NativeApiResult.Timeout
        } catch (_: IOException) {
            invalidateNativeBaseOnFailure()
            NativeApiResult.NetworkError
        } catch (_: Exception) {
            NativeApiResult.InvalidResponse
        } finally {
            connection.disconnect()
        }
    }

    fun chatRooms(accessToken: String): NativeApiResult<List<NativeChatRoom>> {
        // parseChatRooms accepts either an items or a rooms array in the response object.
        return get("/api/v1/chat/rooms", accessToken, ::parseChatRooms)
    }

    fun chatMessages(
        accessToken: String,
        roomId: Int,
        beforeId: Long? = null,
        limit: Int = 120
    ): NativeApiResult<NativeChatThread> {
        val query = buildString {
            append("?limit=")
            // limit is clamped to 1..300, so 0 becomes 1 and 500 becomes 300. With limit 50 and
            // beforeId 900 the query is ?limit=50&beforeId=900. A null, zero or negative beforeId
            // is left out, which asks for the newest page.
            append(limit.coerceIn(1, 300))
            if (beforeId != null && beforeId > 0L) {
                append("&beforeId=")
                append(beforeId)
            }
        }
        return get("/api/v1/chat/rooms/$roomId/messages$query", accessToken, NativeChatThread::fromJson)
    }

    fun sendChatMessage(
        accessToken: String,
        roomId: Int,
        text: String,
        clientMessageId: String,
        parentId: Long? = null,
        attachments: List<NativeAttachment> = emptyList()
    ): NativeApiResult<NativeChatMessage> {
        // text and clientMessageId are always sent. parentId is added only when it is positive,
        // and attachments only when the list is non-empty.
        val body = JSONObject()
            .put("text", text)
            .put("clientMessageId", clientMessageId)
            .also { json ->
                if (parentId != null && parentId > 0L) json.put("parentId", parentId)
                // toJsonArray leaves out the label key of any attachment whose label is null.
                if (attachments.isNotEmpty()) json.put("attachments", attachments.toJsonArray())
            }
        return request(
            "POST",
            "/api/v1/chat/rooms/$roomId/messages",
            accessToken,
            body.toString(),
            NativeChatMessage::fromJson
        )
    }

    fun editChatMessage(
        accessToken: String,
        roomId: Int,
        messageId: Long,
        text: String
    ): NativeApiResult<NativeChatMessage> {
        // Only the text is sent; attachments cannot be changed through this call.
        val body = JSONObject().put("text", text)
        return request(
            "PATCH",
            "/api/v1/chat/rooms/$roomId/messages/$messageId",
            accessToken,
            body.toString(),
            NativeChatMessage::fromJson
        )
    }

    fun deleteChatMessage(
        accessToken: String,
        roomId: Int,
        messageId: Long
    ): NativeApiResult<NativeActionResult> {
        return request(
            "DELETE",
            "/api/v1/chat/rooms/$roomId/messages/$messageId",
            accessToken,
            null,
            NativeActionResult::fromJson
        )
    }

    fun toggleChatReaction(
        accessToken: String,
        roomId: Int,
        messageId: Long,
        reaction: String
    ): NativeApiResult<NativeActionResult> {
        // The reaction string is sent unchanged, and the reply is parsed as NativeActionResult
        // rather than as an updated message.
        val body = JSONObject().put("reaction", reaction)
        return request(
            "POST",
            "/api/v1/chat/rooms/$roomId/messages/$messageId/reactions/toggle",
            accessToken,
            body.toString(),
            NativeActionResult::fromJson
        )
    }

    fun privateDialogs(accessToken: String): NativeApiResult<List<NativePrivateDialog>> {
        return get("/api/v1/private-messages/dialogs", accessToken, ::parseDialogs)
    }

    fun privateThread(
        accessToken: String,
        peerId: Int,
        beforeId: Long? = null,
        limit: Int = 120
    ): NativeApiResult<NativePrivateThread> {
        val query = buildString {
            append("?limit=")
            append(limit.coerceIn(1, 300))
            // markRead=true is always sent, so every page fetched, older pages included, asks the
            // server to mark the thread read. Defaults give ?limit=120&markRead=true.
            append("&markRead=true")
            if (beforeId != null && beforeId > 0L) {
                append("&beforeId=")
                append(beforeId)
            }
        }
        return get("/api/v1/private-messages/with/$peerId$query", accessToken, NativePrivateThread::fromJson)
    }

    fun sendPrivateMessage(
        accessToken: String,
        peerId: Int,
        text: String,
        clientMessageId: String,
        attachments: List<NativeAttachment> = emptyList()
    ): NativeApiResult<NativePrivateMessage> {
        // Same body rules as sendChatMessage, except that private messages never carry a parentId.
        val body = JSONObject()
            .put("text", text)
            .put("clientMessageId", clientMessageId)
            .also { json ->
                if (attachments.isNotEmpty()) json.put("attachments", attachments.toJsonArray())
            }
        return request(
            "POST",
            "/api/v1/private-messages/with/$peerId/send",
            accessToken,
            body.toString(),
            NativePrivateMessage::fromJson
        )
    }

    fun uploadImage(
        accessToken: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        folder: String = "chat"
    ): NativeApiResult<NativeUploadResult> {
        // The limit is 10 × 1024 × 1024 = 10,485,760 bytes. Empty files are refused too, and both
        // cases return a locally made 413 without any network call.
        if (bytes.isEmpty() || bytes.size > 10 * 1024 * 1024) {
            return NativeApiResult.HttpError(413, "Файл должен быть от 1 байта до 10 MB.")
        }
        // The boundary prefix differs from the profile upload's, but it carries the same random
        // 32-hex suffix.
        val boundary = "----Dvizhenie73${UUID.randomUUID().toString().replace("-", "")}"
        val connection = try {
            (URL(resolveUrl("/api/v1/upload/image?folder=${Uri.encode(folder)}"))
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                instanceFollowRedirects = false
                connectTimeout = 12_000
                readTimeout = 30_000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
        } catch (_: Exception) {
            invalidateNativeBaseOnFailure()
            return NativeApiResult.NetworkError
        }
        try {
            // In this part header only double quotes in the file name are changed, to underscores,
            // so a"b.png is sent as a_b.png. Other characters and the length pass through
            // unchanged.
            connection.outputStream.use { output ->
                output.write(
                    (
                        "--$boundary\r\n" +
                            "Content-Disposition: form-data; name=\"file\"; filename=\"${fileName.replace("\"", "_")}\"\r\n" +
                            "Content-Type: $mimeType\r\n\r\n"
                        ).toByteArray(StandardCharsets.UTF_8)
                )
                output.write(bytes)
                output.write("\r\n--$boundary--\r\n".toByteArray(StandardCharsets.UTF_8))
            }
        } catch (_: Exception) {
            // Closed here because the response block's finally is not reached when the write
            // fails.
            connection.disconnect()
            invalidateNativeBaseOnFailure()
            return NativeApiResult.NetworkError
        }
        return try {
            val responseCode = connection.responseCode
            val responseText = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }?.let { stream -> readUtf8(stream) }.orEmpty()
            if (responseCode in 200..299) {
                // As in uploadProfilePhoto, an empty success body fails to parse and is reported
                // as InvalidResponse.
                NativeApiResult.Success(NativeUploadResult.fromJson(JSONObject(responseText)))
            } else {
                NativeApiResult.HttpError(responseCode, safeErrorMessage(responseCode, responseText))
            }
        } catch (_: SocketTimeoutException) {
            invalidateNativeBaseOnFailure()
            NativeApiResult.Timeout
        } catch (_: IOException) {
            invalidateNativeBaseOnFailure()
            NativeApiResult.NetworkError
        } catch (_: Exception) {
            NativeApiResult.InvalidResponse
        } finally {
            connection.disconnect()
        }
    }

    fun editPrivateMessage(
        accessToken: String,
        messageId: Long,
        text: String
    ): NativeApiResult<NativePrivateMessage> {
        val body = JSONObject().put("text", text)
        return request(
            "PATCH",
            "/api/v1/private-messages/$messageId",
            accessToken,
            body.toString(),
            NativePrivateMessage::fromJson
        )
    }

    fun deletePrivateMessage(
        accessToken: String,
        messageId: Long,
        scope: String = "me"
    ): NativeApiResult<NativeActionResult> {
        // scope is sent twice, once percent-encoded in the query and once in the JSON body. The
        // default "me" is sent when the caller passes nothing else.
        val body = JSONObject().put("scope", scope)
        return request(
            "DELETE",
            "/api/v1/private-messages/$messageId?scope=${Uri.encode(scope)}",
            accessToken,
            body.toString(),
            NativeActionResult::fromJson
        )
    }

    private fun <T> get(
        path: String,
        accessToken: String,
        parser: (JSONObject) -> T
    ): NativeApiResult<T> {
        // A null body means GET requests never open an output stream or set Content-Type.
        return request("GET", path, accessToken, null, parser)
    }

    /**
     * Internal, not private, so other code in the module can call endpoints that have no dedicated
     * wrapper. Setup and body writing share one try, so any failure before a response, including a
     * timeout while writing, becomes NetworkError.
     */
    internal fun <T> request(
        method: String,
        path: String,
        accessToken: String,
        body: String?,
        parser: (JSONObject) -> T
    ): NativeApiResult<T> {
        val connection = try {
            (URL(resolveUrl(path)).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Redirects are not followed, so a 3xx lands in the HttpError branch with
                // safeErrorMessage's generic status text.
                instanceFollowRedirects = false
                connectTimeout = 12_000
                readTimeout = 20_000
                // Disabling caches makes each call reach the server instead of reusing a stored
                // response.
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
                if (accessToken.isNotBlank()) {
                    setRequestProperty("Authorization", "Bearer $accessToken")
                }
                // Headers must be set before outputStream is first read, because getting the
                // stream connects, and setRequestProperty throws once the connection is made.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { output ->
                        output.write(body.toByteArray(StandardCharsets.UTF_8))
                    }
                }
            }
        } catch (_: Exception) {
            invalidateNativeBaseOnFailure()
            return NativeApiResult.NetworkError
        }

        return try {
            val responseCode = connection.responseCode
            val responseText = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }?.let { stream -> readUtf8(stream) }.orEmpty()

            if (responseCode in 200..299) {
                // A blank 2xx body, such as from a 204 reply, gives the parser an empty
                // JSONObject, so parsers must cope with missing keys. Invalid JSON or a parser
                // exception falls through to InvalidResponse.
                NativeApiResult.Success(parser(if (responseText.isBlank()) JSONObject() else JSONObject(responseText)))
            } else {
                NativeApiResult.HttpError(responseCode, safeErrorMessage(responseCode, responseText))
            }
        } catch (_: SocketTimeoutException) {
            invalidateNativeBaseOnFailure()
            NativeApiResult.Timeout
        } catch (_: IOException) {
            invalidateNativeBaseOnFailure()
            NativeApiResult.NetworkError
        } catch (_: Exception) {
            NativeApiResult.InvalidResponse
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Mirrors request step for step but parses the success body as a JSONArray. An object-shaped
     * body therefore throws and ends as InvalidResponse, and a blank one yields an empty array.
     */
    private fun <T> requestArray(
        method: String,
        path: String,
        accessToken: String,
        body: String?,
        parser: (JSONArray) -> T
    ): NativeApiResult<T> {
        val connection = try {
            (URL(resolveUrl(path)).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                instanceFollowRedirects = false
                connectTimeout = 12_000
                readTimeout = 20_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
                if (accessToken.isNotBlank()) {
                    setRequestProperty("Authorization", "Bearer $accessToken")
                }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { output ->
                        output.write(body.toByteArray(StandardCharsets.UTF_8))
                    }
                }
            }
        } catch (_: Exception) {
            invalidateNativeBaseOnFailure()
            return NativeApiResult.NetworkError
        }

        return try {
            val responseCode = connection.responseCode
            val responseText = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }?.let { stream -> readUtf8(stream) }.orEmpty()

            if (responseCode in 200..299) {
                NativeApiResult.Success(parser(if (responseText.isBlank()) JSONArray() else JSONArray(responseText)))
            } else {
                NativeApiResult.HttpError(responseCode, safeErrorMessage(responseCode, responseText))
            }
        } catch (_: SocketTimeoutException) {
            invalidateNativeBaseOnFailure()
            NativeApiResult.Timeout
        } catch (_: IOException) {
            invalidateNativeBaseOnFailure()
            NativeApiResult.NetworkError
        } catch (_: Exception) {
            NativeApiResult.InvalidResponse
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Runs only when NativeApiOrigin reports this client's baseUrl as trusted; otherwise
     * transport failures change nothing shared.
     */
    private fun invalidateNativeBaseOnFailure() {
        // It is called only from transport failures: setup, body writing, timeouts and
        // IOException. HTTP error statuses and parse failures never reach it.
        if (NativeApiOrigin.trusted(baseUrl)) NativeApiOrigin.shared.invalidate()
    }

    private fun resolveUrl(path: String): String {
        // Surrounding whitespace and every trailing slash are stripped from the base, and the path
        // gets a leading slash. A base ending in /app// with the path api/v1/profile therefore
        // joins as …/app/api/v1/profile, with exactly one slash at the seam.
        val normalizedBase = NativeApiOrigin.baseFor(baseUrl).trim().trimEnd('/')
        val normalizedPath = if (path.startsWith('/')) path else "/$path"
        return Uri.parse("$normalizedBase$normalizedPath").toString()
    }

    private fun readUtf8(stream: InputStream): String {
        // The whole stream is buffered into memory and decoded as UTF-8 in one piece. use closes
        // the wrapper, which closes the connection's stream too.
        return BufferedInputStream(stream).use { input ->
            ByteArrayOutputStream()
                .also { output -> input.copyTo(output) }
                .toString(StandardCharsets.UTF_8.name())
        }
    }

    /**
     * A server-supplied message wins over the status text: message is tried first, then error. A
     * non-JSON body, such as an HTML 502 page, makes runCatching give "", so the 5xx text is used
     * instead.
     */
    private fun safeErrorMessage(status: Int, responseText: String): String {
        val bannedMessage = "Аккаунт заблокирован."
        val statusMessage = when (status) {
            401 -> "Неверный логин или пароль, либо сессия завершена."
            403 -> "Недостаточно прав для этого действия."
            404 -> "Сервер приложения требует обновления (HTTP 404)."
            423 -> "Аккаунт заблокирован."
            429 -> "Слишком много попыток. Подождите и повторите."
            in 500..599 -> "Сервер временно недоступен. Повторите попытку позже."
            else -> "Не удалось выполнить запрос (HTTP $status)."
        }
        // A missing key gives "", so a body like {"error":"Too many"} with status 429 returns "Too
        // many", not the 429 text.
        val apiMessage = runCatching {
            val json = JSONObject(responseText)
            json.optString("message").ifBlank { json.optString("error") }
        }.getOrDefault("")
        // Three known English server messages are mapped to Russian user text. Status 423 and
        // "Profile is banned." end in the same text. Any other message is passed through cut to
        // 400 characters.
        return when (apiMessage) {
            "" -> statusMessage
            "Profile is banned." -> bannedMessage
            "Invalid login or password." -> "Неверный логин или пароль."
            "Login and password are required." -> "Введите логин и пароль."
            else -> apiMessage.take(400)
        }
    }

    private fun parseChatRooms(json: JSONObject): List<NativeChatRoom> {
        // items takes precedence over rooms. When neither is an array the result is an empty list,
        // and non-object entries become rooms parsed from an empty object.
        val array = json.optJSONArray("items") ?: json.optJSONArray("rooms") ?: JSONArray()
        return List(array.length()) { index -> NativeChatRoom.fromJson(array.optJSONObject(index) ?: JSONObject()) }
    }

    private fun parseDialogs(json: JSONObject): List<NativePrivateDialog> {
        // Only items is read here; a response without it yields no dialogs.
        val array = json.optJSONArray("items") ?: JSONArray()
        return List(array.length()) { index -> NativePrivateDialog.fromJson(array.optJSONObject(index) ?: JSONObject()) }
    }
}

/**
 * Returns null for a missing key, a JSON null, a blank value or the literal text null in any case.
 * So " Null " gives null and " Ann " gives "Ann". Non-string values come back in their string
 * form.
 */
internal fun JSONObject.optNullableString(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

/**
 * A null array gives an empty list, and blank entries are dropped. Kept entries are not trimmed,
 * and non-string elements are turned into their string form.
 */
internal fun JSONArray?.toStringList(): List<String> = this?.let { array ->
    (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf { it.isNotBlank() } }
}.orEmpty()

/**
 * Entries that are not objects are skipped, unlike parseChatRooms, which substitutes an empty
 * object. Missing fields default to "", 0 and false.
 */
internal fun JSONArray?.toReactions(): List<NativeReaction> = this?.let { array ->
    (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        NativeReaction(item.optString("reaction"), item.optInt("count"), item.optBoolean("mine"))
    }
}.orEmpty()

internal fun JSONArray?.toAttachments(): List<NativeAttachment> = this?.let { array ->
    (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // A blank or missing label becomes null, while a missing type or url becomes "". This
        // matches toJsonArray, which leaves a null label out.
        NativeAttachment(
            type = item.optString("type"),
            url = item.optString("url"),
            label = item.optString("label").takeIf { it.isNotBlank() }
        )
    }
}.orEmpty()

/**
 * org.json's put removes the key when given a null value, so attachments without a label are
 * serialised with only type and url.
 */
internal fun List<NativeAttachment>.toJsonArray(): JSONArray = JSONArray().apply {
    forEach { attachment ->
        put(JSONObject().put("type", attachment.type).put("url", attachment.url).put("label", attachment.label))
    }
}
