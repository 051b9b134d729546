/*
 * Base class for Robolectric tests that build MainActivity with the RecordingWebView shadow and
 * run it against the stub backend and stub key store. Before each test the backend is reset,
 * recorded Console events are cleared and the native session store is emptied, so no state carries
 * over. Subclasses call launch first and then talk to the app through the bridge object registered
 * on the WebView. They read results back from Console, where page callbacks show up as "js:
 * name(...);" events and page loads as "load: " events. The after-hook waits for worker threads so
 * their posts do not spill into the next test.
 */
package ru.weldaro.app

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.weldaro.app.nativeui.NativeSessionStore
import ru.weldaro.stubs.Console
import ru.weldaro.stubs.RecordingWebView
import ru.weldaro.stubs.StubBackend
import ru.weldaro.stubs.StubKeyStore

/** Runs the app from its start against the stub backend; the page's part is played through the bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class AppTest {
    /**
     * Set by launch; settle checks isInitialized, so tests that never launch skip the cleanup.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.id.webView)
    /**
     * Looked up again on each access through the shadow WebView, so after a second launch it is
     * the new activity's bridge; the cast throws if another type is registered under BRIDGE_NAME.
     */
    val bridge: WebAppBridge get() = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as WebAppBridge

    @Before
    fun startBackend() {
        StubKeyStore.install()
        StubBackend.start()
        // Reset comes after start, so every test begins from the backend's reset state.
        StubBackend.reset()
        Console.events.clear()
        // Any saved session is dropped, so a test that needs one must sign in itself.
        NativeSessionStore(RuntimeEnvironment.getApplication()).clear()
    }

    /** Lets the app's worker threads post their results before Robolectric drops the main looper's queue. */
    @After
    fun settle() {
        if (!::controller.isInitialized) return
        // runCatching lets cleanup go on when pausing fails, for example after a test has already
        // destroyed the activity itself.
        runCatching { controller.pause() }
        val deadline = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            // The app counts as busy while any other thread has a frame from the app's package on
            // its stack; the loop polls every 20 ms and gives up after 20 seconds.
            val working = Thread.getAllStackTraces().any { (thread, frames) ->
                thread !== Thread.currentThread() && frames.any { it.className.startsWith("ru.weldaro.app.") }
            }
        } while (working && System.currentTimeMillis() < deadline)
        // One last idle runs whatever the threads that just finished posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
        // setup drives the activity to the resumed, visible state; a second launch replaces
        // controller, and the accessors above then follow the newest activity.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    /** Waits while the main looper runs for the page function [name] to be called; returns its argument. */
    fun callback(name: String, seconds: Long = 20): JSONObject {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The latest matching event is taken, so a name reused in one test returns its most
            // recent call; the lock is held because events can be appended from other threads.
            val script = synchronized(Console.events) { Console.events.lastOrNull { it.startsWith("js: $name(") } }
            // The "js: name(" prefix and ");" suffix are stripped, so what remains must be one
            // JSON object; for example, "js: m1({...});" yields {...}.
            if (script != null) return JSONObject(script.removePrefix("js: $name(").removeSuffix(");"))
            Thread.sleep(20)
        }
        fail("no call of $name")
        // fail always throws; this throw only gives the function an end that needs no return
        // value.
        throw AssertionError()
    }

    /** Runs the main looper while worker threads go on, until [found] gives a value. */
    fun <T : Any> until(found: () -> T?): T {
        // Up to 300 rounds of 50 ms looper time plus a 20 ms sleep, roughly 21 seconds at most.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            found()?.let { return it }
            Thread.sleep(20)
        }
        fail("timed out")
        throw AssertionError()
    }

    /** The URLs the WebView loaded so far. */
    fun loads(): List<String> = synchronized(Console.events) { Console.events.filter { it.startsWith("load: ") }.map { it.removePrefix("load: ") } }

    fun signIn(username: String = "alice", password: String = "alice-secret-1", remember: Boolean = true): JSONObject {
        // The empty third argument is passed through as is; the JSON the page function "signedIn"
        // receives is returned.
        bridge.submitAuthLoginRemembered(username, password, "", remember, "signedIn")
        return callback("signedIn")
    }
}
