/*
 * Runs a Telegram OAuth sign-in with PKCE in two phases. begin gets a flow id, nonce and client id
 * from the backend API and saves them, with a fresh verifier, as one encrypted pending record in
 * shared preferences. It then returns an app link and a web URL to open. complete later takes the
 * redirect, checks it against that record, trades the code and verifier for an ID token, and
 * passes the token to the backend. begin must run before complete, and a newer begin replaces the
 * older record.
 */
package ru.weldaro.app.nativeui

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

class NativeTelegram(context: Context, private val api: NativeApiClient) {
    private val prefs = context.applicationContext.getSharedPreferences("dv73_telegram159", Context.MODE_PRIVATE)
    private val crypto = NativeSessionStore(context)
    /**
     * Lock that serializes writes to the pending record across begin, complete and clear.
     */
    private val gate = Any()
    private val callback = "dvizhenie73://telegram-login"

    fun begin(nativeStart: String): Launch {
        val request = Uri.parse(nativeStart)
        val state = request.getQueryParameter("state").orEmpty()
        val challenge = request.getQueryParameter("challenge").orEmpty()
        val remember = request.getQueryParameter("remember") == "true"
        // A missing state or challenge is sent as an empty string, and remember is true only for
        // the exact text "true"; any non-Success result throws IllegalStateException.
        val started = (api.telegramStart(state, challenge, remember) as? NativeApiResult.Success)?.value
            ?: error("Telegram sign-in unavailable")

        val flowId = started.getString("flowId")
        val nonce = started.getString("nonce")
        val clientId = started.getString("clientId")
        // Flow id and nonce must each be 64 uppercase hex characters and the client id must equal
        // the fixed expected value, or nothing is stored.
        require(Regex("[A-F0-9]{64}").matches(flowId) && Regex("[A-F0-9]{64}").matches(nonce) && clientId == "YOUR_TELEGRAM_CLIENT_ID")

        // PKCE: the challenge is the unpadded URL-safe SHA-256 of the verifier
        val verifier = random()
        // 48 random bytes give a 64-character verifier; its 32-byte digest encodes to 43
        // characters without padding.
        val codeChallenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
        // The record expires 10 × 60,000 = 600,000 ms from now, after which complete rejects it.
        val pending = JSONObject()
            .put("id", flowId)
            .put("nonce", nonce)
            .put("verifier", verifier)
            .put("client", clientId)
            .put("expires", System.currentTimeMillis() + 10 * 60_000L)
        // commit writes synchronously and returns false on failure, which check turns into an
        // exception, so no URLs are returned without a saved record.
        synchronized(gate) { check(prefs.edit().putString("pending", crypto.encrypt(pending.toString())).commit()) }

        // Both URLs carry the same client, redirect, state, nonce and challenge, so a callback
        // from either matches the same record.
        fun oauthUrl(path: String): Uri.Builder = Uri.parse("https://oauth.telegram.org/$path")
            .buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", callback)
            .appendQueryParameter("scope", "openid profile")
            .appendQueryParameter("state", flowId)
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("code_challenge", codeChallenge)
            .appendQueryParameter("code_challenge_method", "S256")
        // The native app link is optional; any failure falls back to the web flow
        val native = runCatching {
            // The link is read from a top-level url field, else from result.url; any network,
            // status or parse failure yields null.
            exchange(oauthUrl("crossapp").appendQueryParameter("android_sdk", "1").build().toString(), null)
                .let { response ->
                    response.optString("url")
                        .ifBlank { response.optJSONObject("result")?.optString("url").orEmpty() }
                }
        }.getOrNull()
        // nativeUrl is kept only if it has the tg scheme and a non-blank host; fallbackUrl is
        // always present.
        return Launch(
            nativeUrl = native?.takeIf { Uri.parse(it).scheme == "tg" && !Uri.parse(it).host.isNullOrBlank() },
            fallbackUrl = oauthUrl("auth").build().toString(),
        )
    }

    fun complete(uri: Uri): JSONObject {
        // Accepts only the exact callback scheme and host, with an empty path and no fragment.
        require(uri.scheme == "dvizhenie73" && uri.host == "telegram-login" && uri.path.orEmpty().isEmpty() && uri.fragment == null)
        val encoded = prefs.getString("pending", null) ?: throw IllegalStateException("No pending sign-in")
        // A record that cannot be decrypted is reported as expired.
        val plain = crypto.decrypt(encoded) ?: throw IllegalStateException("Sign-in expired")
        val pending = JSONObject(plain)
        require(pending.getLong("expires") > System.currentTimeMillis())
        // state must appear exactly once and match the stored flow id; MessageDigest.isEqual
        // compares the bytes in time independent of where they differ.
        require(
            uri.getQueryParameters("state").size == 1 && MessageDigest.isEqual(
                uri.getQueryParameter("state").orEmpty().toByteArray(Charsets.UTF_8),
                pending.getString("id").toByteArray(Charsets.UTF_8),
            )
        )
        // An error parameter ends the flow: the record is removed and nothing is sent to Telegram.
        if (uri.getQueryParameter("error") != null) {
            prefs.edit().remove("pending").commit()
            throw IllegalStateException("Telegram sign-in cancelled")
        }
        val code = TelegramLoginProof.code(uri.toString(), pending.getString("id")) ?: throw IllegalStateException("Invalid Telegram callback")
        val token = exchange(
            "https://oauth.telegram.org/token",
            mapOf(
                "grant_type" to "authorization_code",
                "client_id" to pending.getString("client"),
                "redirect_uri" to callback,
                "code" to code,
                "code_verifier" to pending.getString("verifier"),
            ).entries.joinToString("&") { (key, value) ->
                "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
            },
        ).optString("id_token")
        // optString gives an empty string when id_token is absent, so this rejects a missing token
        // as well as one over 16,384 characters.
        require(token.length in 1..16_384)
        val completed = (api.telegramComplete(pending.getString("id"), token) as? NativeApiResult.Success)?.value
            ?: throw IllegalStateException("Telegram proof rejected")
        // Only clear the pending flow if it was not replaced meanwhile
        synchronized(gate) {
            // If begin saved a newer record meanwhile, check throws and the newer record is kept.
            check(prefs.getString("pending", null) == encoded)
            prefs.edit().remove("pending").commit()
        }
        return completed
    }

    fun clear() {
        synchronized(gate) { prefs.edit().remove("pending").commit() }
    }

    private fun random(): String = ByteArray(48).also { SecureRandom().nextBytes(it) }
        .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    /**
     * One request with redirects off and 15-second connect and read timeouts; a null post means
     * GET, otherwise a form-encoded POST.
     */
    private fun exchange(url: String, post: String?): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.requestMethod = if (post == null) "GET" else "POST"
        connection.setRequestProperty("Accept", "application/json")
        return try {
            post?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { stream -> stream.write(it.toByteArray(Charsets.UTF_8)) }
            }
            // Any status other than 200 throws before the body is read.
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "Telegram request failed" }
            val bytes = connection.inputStream.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4_096)
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    // Caps the body at 65,536 bytes, sixteen full 4,096-byte reads; one more byte
                    // throws.
                    require(output.size() + count <= 65_536)
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            JSONObject(String(bytes, Charsets.UTF_8))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * nativeUrl is null when the app link could not be fetched or failed validation.
     */
    data class Launch(val nativeUrl: String?, val fallbackUrl: String)
}
