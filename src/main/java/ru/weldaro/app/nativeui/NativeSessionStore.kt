/*
 * Keeps the signed-in user's access and refresh tokens and hands out a bearer for requests,
 * refreshing it off the main thread when needed. With remember-me on, the tokens are kept in
 * private shared preferences, each AES-GCM encrypted with an Android keystore key. With it off,
 * they are kept only in companion fields. Every read and write of session state holds sessionGate.
 * accessForRequest also holds refreshGate, so only one refresh runs at a time in the process, and
 * it writes the result back only if the stored token pair is unchanged. The companion state is
 * shared by every instance.
 */
package ru.weldaro.app.nativeui

import android.content.Context
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class NativeSessionStore(context: Context) {
    /**
     * The application context is used, so the preferences handle does not hold on to a
     * shorter-lived context.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Blank tokens are ignored.
     */
    fun saveAccessToken(token: String) {
        if (token.isBlank()) return
        synchronized(sessionGate) {
            val transaction = prefs.edit()
            // readAccessToken takes sessionGate again, which works because JVM monitors are
            // reentrant.
            val previous = readAccessToken().orEmpty()
            // If the JWT subject changes, the old user's refresh token and proof are dropped in
            // the same commit. An empty or unparsable previous token has a null subject, so it
            // counts as different from any token carrying a sub.
            if (subject(previous) != subject(token)) {
                memoryRefresh = null
                memoryProof = null
                transaction.remove(KEY_REFRESH).remove(KEY_PROOF)
            }
            if (memoryOnly) memoryToken = token
            else transaction.putString(KEY_TOKEN, encrypt(token))
            transaction.commit()
        }
    }
    /**
     * Returns null when nothing is stored or decryption fails.
     */
    fun readAccessToken(): String? = synchronized(sessionGate) {
        if (memoryOnly) memoryToken else prefs.getString(KEY_TOKEN, null)?.let(::decrypt)
    }

    fun readRefreshToken(): String? = synchronized(sessionGate) {
        if (memoryOnly) memoryRefresh else prefs.getString(KEY_REFRESH, null)?.let(::decrypt)
    }

    fun saveSession(session: NativeAuthSession) =
        saveSessionCore(session, newLogin = true)

    /**
     * A new login always stamps a fresh revision. A refresh keeps the current one unless none is
     * set. Example: with current 0, the result is max(now, 1) = now; with current at now+5 and
     * newLogin, it is now+6.
     */
    private fun saveSessionCore(session: NativeAuthSession, newLogin: Boolean) {
        synchronized(sessionGate) {
        val forget = !session.rememberMe
        val current = if (memoryOnly) memoryLoginRevision
            else prefs.getLong("login_revision", 0)
        val loginRevision = if (newLogin || current <= 0) {
            maxOf(System.currentTimeMillis(), current + 1)
        } else current
        val transaction = prefs.edit()
            .putBoolean("cookie_recovery", session.rememberMe)
            .remove(KEY_PROOF)
        if (forget) transaction.remove("login_revision")
        else transaction.putLong("login_revision", loginRevision)
        // Without remember-me, the tokens leave preferences and live only in the memory fields set
        // below.
        if (forget) transaction.remove(KEY_TOKEN).remove(KEY_REFRESH)
        else {
            transaction.putString(KEY_TOKEN, encrypt(session.accessToken))
            if (!session.refreshToken.isNullOrBlank()) {
                transaction.putString(KEY_REFRESH, encrypt(session.refreshToken))
            } else transaction.remove(KEY_REFRESH)
        }
        // Memory state changes only after a successful commit. A failed commit throws
        // IllegalStateException, which accessForRequest absorbs through runCatching.
        check(transaction.commit()) { "Session storage unavailable" }
        memoryOnly = forget
        memoryProof = null
        retryAfter = 0
        memoryLoginRevision = loginRevision
        memoryToken = if (forget) session.accessToken else null
        memoryRefresh = if (forget) session.refreshToken else null
        }
    }

    /**
     * Returns null if the stored pair no longer matches the arguments. An existing proof is reused
     * when forRefresh accepts it for this refresh token. Otherwise a pending one is created and
     * persisted before it is returned, and a failed write gives null.
     */
    private fun proofFor(access: String, refresh: String): String? = synchronized(sessionGate) {
        if (readAccessToken() != access || (readRefreshToken().orEmpty() != refresh)) return null
        val existing = if (memoryOnly) memoryProof
            else prefs.getString(KEY_PROOF, null)?.let(::decrypt)
        NativeRefreshProof.forRefresh(existing, refresh)?.also { return it }
        val proof = NativeRefreshProof.createPending(refresh)
        return if (memoryOnly) {
            memoryProof = proof
            NativeRefreshProof.forRefresh(proof, refresh)
        } else if (prefs.edit().putString(KEY_PROOF, encrypt(proof)).commit()) {
            NativeRefreshProof.forRefresh(proof, refresh)
        } else null
    }

    /** Returns a usable bearer; on the main thread only the stored token is read, without network work. */
    fun accessForRequest(baseUrl: String, force: Boolean = false): String {
        // Main-thread callers get the stored token or an empty string and never start a refresh.
        if (Looper.myLooper() == Looper.getMainLooper()) return readAccessToken().orEmpty()
        synchronized(refreshGate) {
            // sessionGate is held only for the snapshot, so other threads can read, save or clear
            // during the network call.
            val (access, refresh, remember) = synchronized(sessionGate) {
                Triple(readAccessToken().orEmpty(), readRefreshToken().orEmpty(), !memoryOnly)
            }
            if (access.isBlank()) return access
            // A token with more than 90 seconds left and a refresh token is returned as is. It is
            // still checked against storage, so a token replaced or cleared meanwhile yields an
            // empty string.
            if (!force && !expiresSoon(access) && refresh.isNotBlank()) {
                return if (isCurrent(access, refresh)) access else ""
            }
            // Unless forced, attempts are throttled to one per 15 seconds.
            if (!force && System.currentTimeMillis() < retryAfter) {
                return if (isCurrent(access, refresh)) access else ""
            }
            // The deadline is set before the call, so failed attempts also wait.
            retryAfter = System.currentTimeMillis() + 15_000
            val recoveryProof = if (refresh.isNotBlank()) {
                // Without a proof, no refresh is attempted.
                proofFor(access, refresh) ?: return if (isCurrent(access, refresh)) access else ""
            } else null
            // With no refresh token, enrollment is tried only while the access token is not close
            // to expiry.
            val refreshed = if (refresh.isNotBlank()) {
                NativeApiClient(baseUrl).refreshSession(refresh, recoveryProof)
            } else if (!expiresSoon(access)) {
                NativeApiClient(baseUrl).enrollSession(access, remember)
            } else {
                return if (isCurrent(access, refresh)) access else ""
            }
            // Commit only when the stored token pair is still the one that was refreshed.
            val changed = refreshed is NativeApiResult.Success &&
                refreshed.value.accessToken.isNotBlank() &&
                subject(access) == refreshed.value.user?.id?.toString() &&
                synchronized(sessionGate) {
                    // The stored pair is rechecked under sessionGate, so a logout or new login
                    // during the call discards the result. The response user id must also equal
                    // the old token's subject.
                    readAccessToken() == access &&
                        readRefreshToken().orEmpty() == refresh &&
                        runCatching { saveSessionCore(refreshed.value, newLogin = false) }.isSuccess
                }
            if (changed) return refreshed.value.accessToken
            // After a failed refresh, the old token is returned only while it is still stored.
            return if (readAccessToken() == access && readRefreshToken().orEmpty() == refresh) access else ""
        }
    }

    private fun isCurrent(access: String, refresh: String): Boolean = synchronized(sessionGate) {
        readAccessToken() == access && readRefreshToken().orEmpty() == refresh
    }

    /**
     * Gives null for an unparsable token. optString gives an empty string when sub is absent.
     */
    private fun subject(token: String): String? = claims(token)?.optString("sub")

    private fun claims(token: String): JSONObject? = runCatching {
        // The payload is the second dot-separated segment. A missing segment, bad base64 or bad
        // JSON ends in null through runCatching.
        val payload = token.split('.')[1]
        JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), StandardCharsets.UTF_8))
    }.getOrNull()

    private fun expiresSoon(token: String): Boolean {
        // A missing or unreadable exp counts as 0, so the token is treated as expiring. Example:
        // exp at now+60 s gives 60 ≤ 90, so true; exp at now+120 s gives false.
        val exp = claims(token)?.optLong("exp", 0) ?: 0
        return exp <= System.currentTimeMillis() / 1_000 + 90
    }

    fun encrypt(value: String): String {
        // Randomized encryption lets the keystore choose a fresh IV on each call, which is read
        // back from cipher.iv and stored in front of the ciphertext.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key()) }
        val encrypted = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
        return "${Base64.encodeToString(cipher.iv, Base64.NO_WRAP)}.${Base64.encodeToString(encrypted, Base64.NO_WRAP)}"
    }

    fun decrypt(value: String): String? = runCatching {
        // Malformed input, a wrong key or a failed tag check yields null instead of throwing.
        val (ivValue, bodyValue) = value.split('.', limit = 2).also { require(it.size == 2) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The tag length is 128 bits, and the IV comes from the first segment.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, decode(ivValue)))
        val decrypted = cipher.doFinal(decode(bodyValue))
        String(decrypted, StandardCharsets.UTF_8)
    }.getOrNull()

    fun clear() {
        synchronized(sessionGate) {
            memoryToken = null
            memoryRefresh = null
            memoryProof = null
            memoryOnly = false
            memoryLoginRevision = 0
            retryAfter = 0
            // After wiping every key, cookie_recovery is written as false, so
            // cookieRecoveryAllowed stays false until the next saveSession.
            prefs.edit().clear().putBoolean("cookie_recovery", false).commit()
        }
    }

    /** Recovery from the shared cookie is allowed by default; clear() closes it. */
    fun cookieRecoveryAllowed(): Boolean = prefs.getBoolean("cookie_recovery", true)

    fun accountSyncContext(): String = synchronized(sessionGate) {
        // userId is the token subject only when it parses as a positive long, and 0 otherwise.
        val userId = subject(readAccessToken().orEmpty())?.toLongOrNull()?.takeIf { it > 0 } ?: 0L
        var revision = if (memoryOnly) memoryLoginRevision
            else prefs.getLong("login_revision", 0)
        // If a user is present but no revision exists, one is taken from the clock and stored, so
        // later calls report the same value.
        if (userId > 0 && revision <= 0) {
            revision = System.currentTimeMillis()
            if (memoryOnly) memoryLoginRevision = revision
            else prefs.edit().putLong("login_revision", revision).commit()
        }
        JSONObject()
            .put("userId", userId)
            .put("loginRevision", if (userId > 0) revision else 0L)
            .put("hasSession", userId > 0)
            .toString()
    }

    private fun decode(value: String) =
        Base64.decode(value, Base64.NO_WRAP)

    /**
     * The keystore AES key is created on first use, for GCM with no padding and for both
     * encrypting and decrypting.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build())
        return generator.generateKey()
    }

    private companion object {
        const val PREFS = "dvizhenie73_native_session"
        const val KEY_ALIAS = "dvizhenie73_native_access_token"
        const val KEY_TOKEN = "token"
        const val KEY_REFRESH = "refresh"
        const val KEY_PROOF = "refresh_proof"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * The memory fields are read and written under sessionGate. retryAfter is volatile because
         * accessForRequest reads it while holding only refreshGate.
         */
        val sessionGate = Any()
        val refreshGate = Any()
        @Volatile var retryAfter = 0L
        var memoryToken: String? = null
        var memoryRefresh: String? = null
        var memoryProof: String? = null
        // Set when remember-me is off: tokens are then kept only in memory, not in preferences.
        var memoryOnly = false
        /**
         * Mirrors login_revision while memoryOnly is set.
         */
        var memoryLoginRevision = 0L
    }
}
