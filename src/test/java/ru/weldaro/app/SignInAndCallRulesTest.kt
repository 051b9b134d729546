/*
 * Unit-checks the rules behind sign-in and incoming calls without launching a screen. The
 * incoming-call gate is driven through account changes and past its 64-entry memory. The
 * declined-call marker is written and read through the application context. API client errors are
 * matched against the messages users see. Session store tests look at the shared preferences file
 * directly to see what reaches disk.
 */
package ru.weldaro.app

import android.content.Context.MODE_PRIVATE
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import ru.weldaro.app.IncomingCallActivity.Companion.isCallRecentlyDeclined
import ru.weldaro.app.IncomingCallActivity.Companion.markCallDeclined
import ru.weldaro.app.nativeui.NativeApiClient
import ru.weldaro.app.nativeui.NativeApiOrigin
import ru.weldaro.app.nativeui.NativeApiResult.HttpError
import ru.weldaro.app.nativeui.NativeAuthSession
import ru.weldaro.app.nativeui.NativeIncomingCalls
import ru.weldaro.app.nativeui.NativeSessionStore
import ru.weldaro.stubs.StubBackend

/** The rules under sign-in and incoming calls: call gate, declined-call memory, auth errors, remember-off sessions. */
class SignInAndCallRulesTest : AppTest() {
    /**
     * A getter, so each use reads the application of the current Robolectric run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun gatePromptsEachRingingCallOncePerAccountKeepingTheLast64() {
        val gate = NativeIncomingCalls.Gate()
        gate.changeAccount("alice")
        // The id and status pairs probe repeats, a non-ringing status, a zero id and a negative
        // id.
        val calls = listOf(1L to "ringing", 1L to "ringing", 2L to "connecting", 3L to "accepted", 0L to "ringing", -4L to "ringing")
        // "connecting" prompts like "ringing" does; "accepted", id 0 and a negative id never
        // prompt; the repeated id 1 prompts only once.
        assertEquals(listOf(true, false, true, false, false, false), calls.map { gate.shouldShow(it.first, it.second) })
        // Setting the same account again keeps the memory, so call 1 stays shown.
        gate.changeAccount("alice")
        assertFalse(gate.shouldShow(1, "ringing"))
        // A different account starts with empty memory.
        gate.changeAccount("bob")
        assertTrue(gate.shouldShow(1, "ringing"))
        (100L..163L).forEach { gate.shouldShow(it, "ringing") }
        // Showing 1 again takes a slot and pushes out 100, the oldest; 101 is still remembered, so
        // it is refused.
        assertTrue(gate.shouldShow(1, "ringing") && !gate.shouldShow(101, "ringing"))
        // Clearing empties the memory, so 101 prompts again.
        gate.clear()
        assertTrue(gate.shouldShow(101, "ringing"))
    }

    @Test
    fun declinedCallMemoryKeepsOnlyTheLastTrimmedId() {
        // The id is stored trimmed; the blank mark that follows leaves "1001" in place.
        markCallDeclined(app, " 1001 ")
        markCallDeclined(app, " ")
        assertTrue(isCallRecentlyDeclined(app, "1001"))
        // Empty and null ids are never reported as declined.
        assertFalse(isCallRecentlyDeclined(app, "") || isCallRecentlyDeclined(app, null))
        markCallDeclined(app, "1002")
        // Only the latest id is kept, and the queried id is trimmed before comparing.
        assertTrue(!isCallRecentlyDeclined(app, "1001") && isCallRecentlyDeclined(app, " 1002"))
    }

    @Test
    fun authFailuresComeBackAsUserMessages() {
        val client = NativeApiClient(NativeApiOrigin.PRIMARY)
        val failures = mutableListOf(
            client.login("alice", "wrong-password", null),
            client.login(" ", "", null),
            client.authMe(""),
            client.request("GET", "/api/v1/nowhere", "", null) { it },
        )
        // With captcha on for login, even the right password is refused with 400.
        StubBackend.captchaEnabled["login"] = true
        failures += client.login("alice", "alice-secret-1", null)
        assertEquals(listOf(
            HttpError(401, "Неверный логин или пароль."),
            HttpError(400, "Введите логин и пароль."),
            HttpError(401, "Неверный логин или пароль, либо сессия завершена."),
            HttpError(404, "Сервер приложения требует обновления (HTTP 404)."),
            HttpError(400, "Подтвердите, что вы не робот."),
        ), failures)
    }

    @Test
    fun sessionWithRememberOffStaysInMemoryAndReplacesTheStoredOne() {
        // The same preference file the store writes to, read directly to see what is on disk.
        val prefs = app.getSharedPreferences("dvizhenie73_native_session", MODE_PRIVATE)
        val store = NativeSessionStore(app)
        // The default session keeps both tokens on disk.
        store.saveSession(NativeAuthSession.fromJson(JSONObject(StubBackend.sessionJson("alice"))))
        assertTrue(prefs.contains("token") && prefs.contains("refresh"))
        val bob = NativeAuthSession.fromJson(JSONObject(StubBackend.sessionJson("bob", remember = false)))
        store.saveSession(bob)
        // Saving a remember-off session also removes the tokens left on disk by the earlier
        // session.
        assertFalse(prefs.contains("token") || prefs.contains("refresh"))
        // A second store instance still reads bob's pair, so the in-memory session is not held per
        // instance.
        val fresh = NativeSessionStore(app)
        assertEquals(bob.accessToken to bob.refreshToken, fresh.readAccessToken() to fresh.readRefreshToken())
        fresh.clear()
        // Clearing through one instance clears what the other reads.
        assertNull(store.readAccessToken())
    }
}
