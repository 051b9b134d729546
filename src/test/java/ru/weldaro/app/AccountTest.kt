/*
 * Drives account flows through the bridge of a launched activity and checks the results against
 * the stub backend. It covers registration with and without invite codes, social sign-in through
 * deep links, logout, profile editing, the account sync context, queued-message snapshots and
 * push-token registration. Every test calls launch() first, and most then call signIn(). Bridge
 * calls return a Boolean at once, and their outcome is read later with callback under the name
 * that was passed in. The private helpers at the end advance the main looper, read the browser
 * intent the app started, play the browser's redirect and deliver deep links to the running
 * activity.
 */
package ru.weldaro.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.weldaro.app.nativeui.NativeApiClient
import ru.weldaro.app.nativeui.NativeApiOrigin
import ru.weldaro.app.nativeui.NativeApiResult
import ru.weldaro.app.nativeui.NativeMessageQueue
import ru.weldaro.app.nativeui.NativeOAuthHandoff
import ru.weldaro.app.nativeui.NativeQueuedMessage
import ru.weldaro.app.nativeui.NativeSessionStore
import ru.weldaro.stubs.Console
import ru.weldaro.stubs.StubBackend

/** Account jobs through the bridge MainActivity registers, against the stub backend. */
class AccountTest : AppTest() {
    private val base = BuildConfig.BASE_URL

    @Test
    fun registersPlainlyAndWithInviteThenSignsIn() {
        launch()
        // A null code takes the plain registration call; any other code takes the invite variant
        // with both extra flags true. The user defaults to "carol", so each registration that must
        // succeed passes a different name.
        fun register(code: String?, name: String, user: String = "carol"): Boolean = if (code == null) bridge.submitAuthRegister(user, "Кэрол", "$user@example.com", "carol-secret-3", "carol-secret-3", "female", "ok-1", name)
            else bridge.submitAuthRegisterWithInvite(user, "Кэрол", "$user@example.com", "carol-secret-3", "carol-secret-3", "female", "ok-1", true, true, code, name)
        // A code with non-hex characters is refused synchronously, so no callback is read for
        // "refused".
        assertFalse(register("B0B-NOT-HEX", "refused"))
        // Both calls are accepted at once; the unknown invite code only fails later, in its
        // callback.
        assertTrue(register(null, "plain", "erin") && register("0".repeat(24), "unknownCode"))
        assertEquals("erin", callback("plain").getJSONObject("data").getString("username"))
        // The reload URL carries a nativeAuthRefresh counter: 2 after this registration and 3
        // after the invite registration below.
        assertEquals("$base?nativeAuthRefresh=2#profile", loads().last())
        assertEquals(422 to "Неверный код приглашения.", callback("unknownCode").let { it.getInt("status") to it.getString("error") })
        // Surrounding spaces around the invite code still let registration succeed.
        assertTrue(register(" b0b000000000000000000002 ", "registered"))
        val user = callback("registered").getJSONObject("data")
        assertEquals("carol", user.getString("username"))
        assertEquals(user.getInt("id"), context().getInt("userId"))
        assertEquals("$base?nativeAuthRefresh=3#profile", loads().last())
    }

    @Test
    fun socialSignInExchangesCodeOnceAndRefusesForeignState() {
        launch()
        // An unknown provider name is refused synchronously.
        assertFalse(bridge.beginNativeSocialLogin("myspace", true))
        assertTrue(bridge.beginNativeSocialLogin("vk", true))
        val vk = browse(startedUrl())
        deepLink(vk)
        // The deep link is expected to cause a second page load once sign-in finishes.
        until { loads().takeIf { it.size == 2 } }
        assertEquals(StubBackend.userId("bob"), context().getInt("userId"))
        // Replaying the same deep link must not exchange the code again, so exactly one
        // native-code request is counted.
        deepLink(vk)
        idle(1000)
        assertEquals(1, StubBackend.requests.count { "/api/v1/auth/native-code" in it })
        assertTrue(bridge.connectAutonomousSocial("telegram", "connecting"))
        assertTrue(callback("connecting").getBoolean("ok"))
        val telegram = browse(startedUrl().also { assertTrue(it.startsWith("https://oauth.telegram.org/auth?")) })
        // Swapping in a 64-character state that the app did not issue makes the callback foreign,
        // so the user stays bob.
        deepLink(telegram.replace(Regex("state=[0-9A-F]+"), "state=" + "A".repeat(64)))
        idle(1000)
        assertEquals(StubBackend.userId("bob"), context().getInt("userId"))
        // The untouched link switches the session to alice and causes a third load.
        deepLink(telegram)
        until { loads().takeIf { it.size == 3 } }
        assertEquals(StubBackend.userId("alice"), context().getInt("userId"))
    }

    @Test
    fun logoutRevokesSessionForgetsStateAndReloads() {
        launch()
        signIn()
        val access = NativeSessionStore(activity).readAccessToken()!!
        // A pending handoff and a session cookie are set up so the assertions below can show that
        // logout clears both.
        NativeOAuthHandoff(activity).startUrl(NativeApiOrigin.PRIMARY, "vk", true)
        CookieManager.getInstance().setCookie(base, "weldaro_session=abc")
        assertTrue(bridge.logoutInApp("loggedOut"))
        assertTrue(callback("loggedOut").getBoolean("ok"))
        assertTrue(StubBackend.requests.any { "/api/v1/auth/logout-device -> 200" in it })
        // The access token captured before logout must now get 401 from the backend.
        assertEquals(401, (NativeApiClient(NativeApiOrigin.PRIMARY).authMe(access) as NativeApiResult.HttpError).status)
        assertFalse(context().getBoolean("hasSession") || NativeOAuthHandoff(activity).hasPending())
        assertEquals(null, CookieManager.getInstance().getCookie(base))
        assertEquals("$base?nativeAuthRefresh=3#profile", loads().last())
    }

    @Test
    fun loadsAndEditsProfilePrivacySocialsAndPhotos() {
        launch()
        signIn()
        assertTrue(bridge.updateAutonomousProfile("""{"aboutText":"Жим 100"}""", "profile") && bridge.updateAutonomousPrivacy("""{"showLastSeen":false}""", "privacy"))
        assertTrue(bridge.unlinkAutonomousSocial(1, "unlinked") && bridge.uploadAutonomousAvatar("a.png", "image/png", Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3)), "avatar"))
        // The empty cover upload is accepted by the bridge; its callback is expected to report 413
        // further down.
        assertTrue(bridge.uploadAutonomousCover("c.png", "image/png", "", "cover"))
        // Text that is not JSON is refused synchronously, so it has no callback.
        assertFalse(bridge.updateAutonomousProfile("not json", "profile"))
        listOf("profile", "privacy", "unlinked").forEach { assertTrue(callback(it).getBoolean("ok")) }
        assertTrue(callback("avatar").getJSONObject("data").getString("avatarUrl").isNotBlank())
        assertEquals(413 to "Обложка должна быть не больше12 МБ.", callback("cover").let { it.getInt("status") to it.getString("error") })
        assertTrue(bridge.loadProfileEditor("editor"))
        val editor = callback("editor").getJSONObject("data")
        assertEquals("alice" to "Жим 100", editor.getJSONObject("profile").let { it.getString("username") to it.getString("about") })
        assertEquals(false to 0, editor.getJSONObject("privacy").getBoolean("showLastSeen") to editor.getJSONArray("linkedSocials").length())
    }

    @Test
    fun syncContextMergesSessionQueueAndLastDrain() {
        launch()
        // Before any sign-in, every field holds its default value.
        assertEquals("""{"userId":0,"loginRevision":0,"hasSession":false,"network":"offline","queued":0,"failed":0,"lastError":""}""", bridge.getAccountSyncContext())
        signIn()
        // The message targets room 999 and is expected to fail when drained, giving queued 1 and
        // failed 1 with a matching lastError.
        NativeMessageQueue(activity).enqueue(NativeQueuedMessage("lost-1", NativeMessageQueue.TARGET_ROOM, 999, "В никуда", null, emptyList()))
        assertTrue(bridge.syncAutonomousSnapshot("synced"))
        callback("synced")
        val context = context()
        assertEquals(StubBackend.userId("alice"), context.getInt("userId"))
        assertTrue(context.getBoolean("hasSession") && context.getLong("loginRevision") > 0)
        assertEquals(listOf(1, 1, "Не удалось отправить сообщений: 1"), listOf(context.getInt("queued"), context.getInt("failed"), context.getString("lastError")))
    }

    @Test
    fun snapshotDrainsQueueAndIsDroppedAfterWorkspaceReload() {
        launch()
        signIn()
        NativeMessageQueue(activity).enqueue(NativeQueuedMessage("snap-1", NativeMessageQueue.TARGET_ROOM, 1, "Из очереди", null, emptyList()))
        assertTrue(bridge.syncAutonomousSnapshot("snapshot"))
        assertEquals("alice", callback("snapshot").getJSONObject("data").getString("username"))
        assertEquals(0, NativeMessageQueue(activity).pendingCount())
        assertTrue(StubBackend.asUser("alice", "GET", "/api/v1/chat/rooms/1/messages", null).second.contains("Из очереди"))
        // The "stale" snapshot starts before the workspace reloads, so its callback must never
        // reach the page, which is checked through the console events.
        assertTrue(bridge.syncAutonomousSnapshot("stale") && bridge.openAutonomousWorkspace() && bridge.syncAutonomousSnapshot("fresh"))
        callback("fresh")
        idle(1000)
        assertFalse(synchronized(Console.events) { Console.events.any { it.startsWith("js: stale(") } })
    }

    @Test
    fun registersPushTokenForSignedInAccount() {
        launch()
        val token = bridge.getFcmToken()
        assertTrue(token.startsWith("stub:"))
        assertTrue(bridge.registerAutonomousPushToken("anonymous"))
        // Registering without a session reports 401.
        assertEquals("""{"ok":false,"status":401}""", callback("anonymous").toString())
        signIn()
        assertTrue(bridge.registerAutonomousPushToken("registered"))
        assertEquals("""{"ok":true,"status":200}""", callback("registered").toString())
        assertEquals(listOf(token), StubBackend.pushTokens("alice"))
    }

    private fun context() = JSONObject(bridge.getAccountSyncContext())

    /**
     * The main looper advances in 20 ms steps with a real sleep after each one, so idle(1000) runs
     * 50 steps and background threads get real time to finish.
     */
    private fun idle(ms: Long) = repeat((ms / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }

    /** The URL the app opened in the browser. */
    private fun startedUrl(): String {
        // until keeps polling until the shadow activity reports a started intent.
        val intent = until { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    /** Plays the browser: the Location the sign-in page redirects to. */
    private fun browse(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        // Redirects are not followed, so the 302 reply and its Location header can be read
        // directly.
        instanceFollowRedirects = false
        try { assertEquals(302, responseCode); getHeaderField("Location") } finally { disconnect() }
    }

    private fun deepLink(link: String) {
        // The link is delivered as a new intent to the activity that is already running.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }
}
