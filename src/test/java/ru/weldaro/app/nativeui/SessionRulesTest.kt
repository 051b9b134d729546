/*
 * Unit-checks the rules the account features rest on, reading the session preference file directly
 * to see what is stored. Short token lifetimes are set first, so every access-token request
 * triggers a refresh. Refreshes run on a worker thread while the stub backend is stopped or
 * running, to trace the pending refresh proof. The OAuth hand-off is checked for matching state
 * and verifier, use-once behaviour and expiry. Profile upload limits and snapshot revisions get
 * small checks of their own.
 */
package ru.weldaro.app.nativeui

import android.content.Context.MODE_PRIVATE
import android.net.Uri
import android.util.Base64
import java.security.MessageDigest
import java.util.concurrent.FutureTask
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import ru.weldaro.app.AppTest
import ru.weldaro.app.nativeui.NativeApiOrigin.Companion.PRIMARY
import ru.weldaro.stubs.StubBackend

/** The rules the account jobs rest on: session store, refresh proof, OAuth hand-off, upload size, snapshot revision. */
class SessionRulesTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read gets the preference file as it is now.
     */
    private val prefs get() = app.getSharedPreferences("dvizhenie73_native_session", MODE_PRIVATE)
    /**
     * A new store on each use, so every check goes through state shared across instances, not one
     * object's fields.
     */
    private val store get() = NativeSessionStore(app)

    @Before
    fun shortLivedTokens() {
        StubBackend.accessTokenTtlSeconds = 30 // inside the store's 90 s margin: every access token is due for refresh
    }

    private fun session(user: String, remember: Boolean) = NativeAuthSession.fromJson(JSONObject(StubBackend.sessionJson(user, remember)))

    /**
     * Runs the work on a new thread and blocks until it returns, rethrowing any failure wrapped by
     * the future.
     */
    private fun <T> worker(work: () -> T): T = FutureTask(work).also { Thread(it).start() }.get()

    @Test
    fun refreshRotatesPairAndRetriesLostAnswerWithSameBoundProof() {
        val old = session("alice", true)
        store.saveSession(old)
        // With the backend down the refresh fails, yet the old access token is still returned and
        // a pending proof is saved.
        StubBackend.stop()
        assertEquals(old.accessToken, worker { store.accessForRequest(PRIMARY) })
        val pending = store.decrypt(prefs.getString("refresh_proof", null)!!)
        // The proof is bound to its refresh token: the same pending data with another token yields
        // null.
        val proof = NativeRefreshProof.forRefresh(pending, old.refreshToken!!)!!
        assertNull(NativeRefreshProof.forRefresh(pending, old.refreshToken + "x"))
        StubBackend.start()
        // A forced refresh with the backend back up returns a new access token.
        assertNotEquals(old.accessToken, worker { store.accessForRequest(PRIMARY, force = true) })
        val rotated = store.readRefreshToken()
        assertNotEquals(old.refreshToken, rotated)
        // A successful rotation removes the pending proof.
        assertFalse(prefs.contains("refresh_proof"))
        // The server took that proof for this rotation: a retry with it gets the same successor.
        assertEquals(rotated, (NativeApiClient(PRIMARY).refreshSession(old.refreshToken!!, proof) as NativeApiResult.Success).value.refreshToken)
    }

    @Test
    fun rememberOffSessionRotatesInMemoryOnlyAndClearForgetsIt() {
        val old = session("bob", false)
        store.saveSession(old)
        val access = worker { store.accessForRequest(PRIMARY) }
        // With remember off, the refresh still runs and yields a new access token.
        assertNotEquals(old.accessToken, access)
        // A fresh store sees the rotated token, so the rotation is kept in shared memory and not
        // on disk.
        assertEquals(access, NativeSessionStore(app).readAccessToken())
        assertFalse(listOf("token", "refresh", "refresh_proof").any(prefs::contains))
        assertTrue(JSONObject(store.accountSyncContext()).getBoolean("hasSession"))
        store.clear()
        assertEquals(null to null, store.readAccessToken() to store.readRefreshToken())
        // After clear, there is no session and cookie recovery is refused.
        assertFalse(JSONObject(store.accountSyncContext()).getBoolean("hasSession") || store.cookieRecoveryAllowed())
    }

    @Test
    fun oauthHandoffGivesVerifierOnlyForItsStateOnceAndBeforeExpiry() {
        val handoff = NativeOAuthHandoff(app)
        val start = Uri.parse(handoff.startUrl(PRIMARY, "vk", true))
        val state = start.getQueryParameter("state")!!
        val verifier = handoff.verifier(state)!!
        // The challenge is the SHA-256 of the verifier in URL-safe Base64, with no padding or line
        // breaks.
        val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertEquals(challenge, start.getQueryParameter("challenge"))
        var saved = 0
        assertNull(handoff.verifier("0".repeat(64)))
        // A wrong state or a wrong verifier fails without calling the save action.
        assertFalse(handoff.complete("0".repeat(64), verifier) { saved++ } || handoff.complete(state, "0".repeat(64)) { saved++ })
        assertTrue(handoff.complete(state, verifier) { saved++ })
        // A state completes only once.
        assertFalse(handoff.complete(state, verifier) { saved++ })
        assertEquals(1, saved)
        val next = Uri.parse(handoff.startUrl(PRIMARY, "google", false)).getQueryParameter("state")!!
        val oauth = app.getSharedPreferences("dv73_native_oauth", MODE_PRIVATE)
        // The pending entry is encrypted with the session store's key; here its expiry is set 1 ms
        // in the past.
        val entry = JSONObject(store.decrypt(oauth.getString("pending", null)!!)!!).put("expires", System.currentTimeMillis() - 1)
        oauth.edit().putString("pending", store.encrypt(entry.toString())).commit() // the same flow ten minutes later
        assertFalse(handoff.hasPending())
        // An expired entry is neither pending nor able to give a verifier.
        assertNull(handoff.verifier(next))
    }

    @Test
    fun profilePhotoOutsideSizeLimitIsRefusedWith413WithoutRequest() {
        val token = session("alice", true).accessToken
        val client = NativeApiClient(PRIMARY)
        // 5 MiB + 1 = 5,242,881 bytes, one byte over the avatar limit.
        val over = ByteArray(5 * 1024 * 1024 + 1) { 7 }
        assertEquals(NativeApiResult.HttpError(413, "Аватар должен быть не больше5 МБ."), client.uploadAvatar(token, "a.png", "image/png", over))
        // An empty cover is refused with the cover's size message.
        assertEquals(NativeApiResult.HttpError(413, "Обложка должна быть не больше12 МБ."), client.uploadCover(token, "c.png", "image/png", ByteArray(0)))
        // Both refusals happened before any request.
        assertFalse(StubBackend.requests.any { "/api/v1/profile/" in it })
        // The same 5 MiB + 1 bytes pass as a cover, whose limit is 12 MB.
        assertTrue(client.uploadCover(token, "c.png", "image/png", over) is NativeApiResult.Success)
    }

    @Test
    fun snapshotIsAcceptedOnlyForRevisionSinceLastAuthenticatedUrl() {
        val document = AutonomousAuthDocument()
        val before = document.snapshotRevision()
        assertTrue(document.acceptsSnapshot(before))
        document.authenticatedUrl("https://app-host.example/", "news")
        // Setting an authenticated URL moves the revision, so a snapshot taken earlier is refused.
        assertFalse(document.acceptsSnapshot(before))
        assertTrue(document.acceptsSnapshot(document.snapshotRevision()))
    }
}
