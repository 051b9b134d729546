/*
 * Starts and finishes a native OAuth sign-in handed off through a server URL, using PKCE with an
 * S256 challenge. startUrl stores a random verifier and state, encrypted through
 * NativeSessionStore, under one preferences key and returns the start URL. When the provider
 * redirects back, complete looks the verifier up by state, runs the caller's save only if the
 * proof matches, then wipes the stored flow. Writes that change the flow take a lock shared by all
 * instances.
 */
package ru.weldaro.app.nativeui

import android.content.Context
import android.net.Uri
import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

class NativeOAuthHandoff(context: Context) {
    /**
     * Kept in the companion so every instance in the process locks the same object.
     */
    companion object { private val gate = Any() }
    private val prefs = context.applicationContext.getSharedPreferences("dv73_native_oauth", Context.MODE_PRIVATE)
    private val crypto = NativeSessionStore(context)

    fun startUrl(base: String, provider: String, remember: Boolean): String {
        synchronized(gate) {
            // Any provider outside this fixed set throws IllegalArgumentException before anything
            // is stored.
            require(provider in setOf("vk", "telegram", "facebook", "google", "mailru", "yandex", "ok"))
            // Each value is 32 random bytes written as 64 lowercase hex characters.
            val verifier = random(); val state = random()
            // The entry expires 10 minutes (600,000 ms) after creation, and commit writes it
            // synchronously so the flow is on disk before the URL is returned.
            val saved = prefs.edit()
                .putString("pending", crypto.encrypt(JSONObject().put("verifier", verifier).put("state", state).put("expires", System.currentTimeMillis() + 10 * 60_000).toString()))
                .commit()
            if (!saved) throw IllegalStateException("Unable to persist sign-in flow")
            // PKCE S256 challenge derived from the stored verifier
            val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            // Trailing slashes are trimmed, so "host//" gives "host/auth/native/start?...", and
            // state needs no encoding because it is hex.
            return "${base.trimEnd('/')}/auth/native/start?provider=$provider&state=$state&challenge=${Uri.encode(challenge)}&remember=$remember"
        }
    }

    fun verifier(state: String): String? = runCatching {
        val saved = JSONObject(crypto.decrypt(prefs.getString("pending", null) ?: return null) ?: return null)
        // A missing expiry reads as 0 and counts as expired; state is compared in constant time.
        if (saved.optLong("expires") < System.currentTimeMillis() || !MessageDigest.isEqual(state.toByteArray(), saved.optString("state").toByteArray())) return null
        // Anything that is not exactly the 64-character verifier from random() yields null.
        saved.optString("verifier").takeIf { it.length == 64 }
    }.getOrNull()

    fun hasPending(): Boolean = runCatching {
        val saved = JSONObject(crypto.decrypt(prefs.getString("pending", null) ?: return false) ?: return false)
        saved.optLong("expires") > System.currentTimeMillis()
    }.getOrDefault(false)

    /**
     * Clears every key in this preferences file, not only the pending entry.
     */
    fun clear(): Boolean = synchronized(gate) { prefs.edit().clear().commit() }
    fun replaceSession(save: () -> Unit) = synchronized(gate) { clear(); save() }

    fun complete(state: String, proof: String, save: () -> Unit): Boolean = synchronized(gate) {
        // An unknown or expired state gives a null verifier, which never equals the proof, so the
        // result is false.
        if (verifier(state) != proof) return false
        // save runs before clear, so if save throws, the pending flow is kept.
        save(); clear(); true
    }

    private fun random(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
