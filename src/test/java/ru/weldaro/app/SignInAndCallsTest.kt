/*
 * Runs sign-in and incoming-call flows end to end: JavaScript bridge calls, the app's call
 * monitor, the incoming-call screen and the stub backend. `ring` signs alice in, has bob invite
 * her through the stub, waits for the monitor to start the call screen, and builds that screen
 * from the started intent. The accept and decline tests then press a button on that screen and
 * check what the stub recorded. After each test, a check makes sure no request went to the
 * fallback hosts.
 */
package ru.weldaro.app

import android.content.Context.MODE_PRIVATE
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.weldaro.app.nativeui.NativeApiOrigin
import ru.weldaro.stubs.Console
import ru.weldaro.stubs.StubBackend

/** Sign-in and incoming-call jobs through the bridge, the app's own monitor and screen, and the stub backend. */
class SignInAndCallsTest : AppTest() {
    /**
     * A getter, so each read follows the activity of the current test.
     */
    private val session get() = activity.getSharedPreferences("dvizhenie73_native_session", MODE_PRIVATE)
    /**
     * The URL the monitor must hand to the call screen for bob's video invite to alice.
     */
    private val callUrl = "https://club.example/aspnet/messages/call?user=bob&mode=video&autojoin=1"
    /**
     * Set by `ring` from the stub's invite answer; the accept and decline tests compare stub
     * actions against it.
     */
    private var callId = 0L

    /**
     * The direct IP is this machine, and origin selection never fell back towards it (the mirror is probed
     * first). The monitor's poll still in flight is let land: else its main-looper post is dropped between
     * tests and the monitor stays busy for good.
     */
    @After
    fun directIpUntouched() {
        assertEquals("https://127.0.0.1", NativeApiOrigin.DIRECT_IP)
        val fallbacks = setOf("127.0.0.1", "mirror-origin.example")
        // Each recorded request reads "METHOD host/path -> status". The host is the text between
        // the first space and the next slash, so "GET club.example/api/v1/calls?action=incoming ->
        // 200" gives "club.example".
        assertEquals(emptyList<String>(), StubBackend.requests.filter { it.substringAfter(' ').substringBefore('/') in fallbacks })
    }

    @Test
    fun loadsCaptchaConfigOfThePage() {
        launch()
        // The call only queues the job; the config arrives later through the named JavaScript
        // callback.
        assertTrue(bridge.loadAuthCaptchaConfig("register", "onCaptcha"))
        val data = callback("onCaptcha").getJSONObject("data")
        assertEquals("register true stub-site-key-register", "${data["page"]} ${data["enabled"]} ${data["siteKey"]}")
    }

    @Test
    fun signsInSavesSessionRestartsMonitorAndReloadsWorkspaceOrPassesServerMessage() {
        launch()
        assertTrue(bridge.submitAuthLogin("alice", "wrong-password", "", "onFailed"))
        // The server's 401 message is passed to the page unchanged.
        assertEquals("""{"ok":false,"status":401,"error":"Неверный логин или пароль."}""", callback("onFailed").toString())
        // At this point only the load with counter 1 exists; the later successful sign-in adds the
        // load with counter 2.
        assertEquals(listOf("${BuildConfig.BASE_URL}?nativeAuthRefresh=1#profile"), loads())
        assertTrue(bridge.submitAuthLogin("alice", "alice-secret-1", "", "onLogin"))
        assertEquals("alice", callback("onLogin").getJSONObject("data")["username"])
        assertEquals("${BuildConfig.BASE_URL}?nativeAuthRefresh=2#profile", loads().last())
        assertTrue(session.contains("token") && session.contains("refresh"))
        // alice is user 1 in the stub backend.
        assertEquals(1, JSONObject(bridge.getAccountSyncContext())["userId"])
        // Waits until the restarted monitor has polled for incoming calls with the new session.
        until { StubBackend.requests.firstOrNull { it == "GET club.example/api/v1/calls?action=incoming -> 200" } }
    }

    @Test
    fun rememberedLoginOffKeepsSessionInMemoryOnly() {
        launch()
        assertEquals("bob", signIn("bob", "bob-secret-2", remember = false).getJSONObject("data")["username"])
        // With remember off, no token reaches the preference file.
        assertFalse(session.contains("token") || session.contains("refresh"))
        assertEquals(2, JSONObject(bridge.getAccountSyncContext())["userId"])
        assertEquals("${BuildConfig.BASE_URL}?nativeAuthRefresh=2#profile", loads().last())
    }

    @Test
    fun ringingCallShowsIncomingCallScreenWithCaller() {
        // Every TextView on the call screen, flattened to plain strings.
        val texts = views(ring()).filterIsInstance<TextView>().map { it.text.toString() }.toList()
        assertTrue(texts.toString(), texts.containsAll(listOf("Борис Петров", "Видеозвонок", "@bob")))
        // Ringing also starts the ringing service.
        assertEquals(CallRingingService::class.java.name, shadowOf(activity.application).nextStartedService?.component?.className)
    }

    @Test
    fun acceptTellsServerAndLoadsCallUrl() {
        val screen = ring()
        tap(screen, "Ответить")
        // Accepting starts an intent with the accepted-call action; the test hands it to the main
        // activity by hand.
        val open = until { shadowOf(activity.application).nextStartedActivity?.takeIf { it.action == IncomingCallActivity.ACTION_OPEN_ACCEPTED_CALL } }
        controller.newIntent(open)
        assertEquals(callUrl, loads().last())
        assertEquals(listOf("accept:$callId"), StubBackend.callActions)
        assertEquals("accepted", StubBackend.callStatus(callId))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun declineTellsServerRejectAndClosesScreen() {
        val screen = ring()
        tap(screen, "Отклонить")
        assertTrue(screen.isFinishing)
        // The reject reaches the stub with a delay, so the test polls until an action is recorded.
        assertEquals(listOf("reject:$callId"), until { StubBackend.callActions.takeIf { it.isNotEmpty() } })
        assertEquals("rejected", StubBackend.callStatus(callId))
    }

    /** alice signs in, bob rings her; returns the screen the monitor started, created as the system would. */
    private fun ring(): IncomingCallActivity {
        launch()
        signIn()
        // bob's invite is sent straight to the stub as his user, outside the app.
        val (_, body) = StubBackend.asUser("bob", "POST", "/api/v1/calls", """{"action":"invite","username":"alice","mode":"video"}""")
        callId = JSONObject(body).getLong("id")
        val app = shadowOf(activity.application)
        // Waits for the monitor to start the call screen; its intent carries the call URL.
        val alert = until { app.nextStartedActivity?.takeIf { it.component?.className == IncomingCallActivity::class.java.name } }
        assertEquals(callUrl, alert.getStringExtra(IncomingCallActivity.EXTRA_CALL_URL))
        // Building from that intent gives the screen the same extras the system would pass.
        return Robolectric.buildActivity(IncomingCallActivity::class.java, alert).setup().get()
    }

    private fun tap(screen: IncomingCallActivity, text: String) =
        assertTrue(views(screen).filterIsInstance<TextView>().first { it.text == text }.performClick())

    private fun views(screen: IncomingCallActivity) = Console.views(screen.window.decorView)
}
