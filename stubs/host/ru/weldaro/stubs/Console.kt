// The console: runs the app in its host (Robolectric) against StubBackend and reads commands, one a
// line, from stdin or from the file given as first argument. Start it with `bash stubs/start [FILE]`.
//
//   method arg…              calls the page bridge's @JavascriptInterface method of that name and arity,
//                            arguments as JSON literals ("text", 12, true, null; an object or array is
//                            passed as its JSON text), on a "JavaBridge" thread as a WebView does;
//                            prints the return value (→ value)
//   :wait S                  S seconds pass; posted and delayed tasks run, worker threads go on
//   :screen                  the foreground activity's texts, the notifications, the started intents
//   :tap TEXT                clicks the view of the foreground activity that shows TEXT
//   :intent URI [k=v…]       a VIEW intent for URI delivered to MainActivity's onNewIntent, or one
//   :intent action:NAME [k=v…]  with that action; extra values are JSON literals or plain text
//   :contact ["NAME" "NUMBER"]   answers MainActivity's pending contact pick with that row (served
//                            by the content resolver), or without arguments cancels it
//   :fetch URL [RANGE]       the WebView asks MainActivity's WebViewClient for URL (a GET, with
//                            RANGE, e.g. bytes=0-9, as its Range header): prints the status, mime
//                            type, Content-Range and body length, or that the WebView loads it itself
//   :network lost|online     the default network is lost, or back online, for the app's callbacks
//   :action TITLE            taps the action TITLE of a posted notification: its PendingIntent is sent
//   :broadcast ACTION        a broadcast of ACTION to the app's package, for the manifest's receivers
//   :as USER METHOD PATH [JSON]  StubBackend.asUser: prints status and body
//   # comment                echoed; empty lines are skipped
//
// After every line, and during :wait, it prints each script the app evaluated in the WebView
// (js: …), each URL the WebView loaded (load: …) and each toast (toast: …). Activities and
// services the app starts inside its package are created as the system would (the app's
// activities are singleTop); other started intents are only listed by :screen.
package ru.weldaro.stubs

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.util.Collections
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import kotlin.system.exitProcess
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import ru.weldaro.app.MainActivity
import ru.weldaro.app.R

/** Records every URL the WebView loads and every script it evaluates, which ShadowWebView keeps only the last of. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        checkThread()
        Console.events += "load: $url"
        super.loadUrl(url, additionalHttpHeaders)
    }

    @Implementation
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        checkThread()
        Console.events += "js: $script"
        super.evaluateJavascript(script, resultCallback)
    }

    // A device's WebView throws this when it is used off its thread (e.g. from a bridge method).
    private fun checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw RuntimeException(
            "A WebView method was called on thread '${Thread.currentThread().name}'. " +
                "All WebView methods must be called on the same thread."
        )
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [RecordingWebView::class])
class Console {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val started = mutableListOf<String>()
    private var toasts = 0
    private var startId = 0
    private var contacts = 0
    private val network = ShadowNetwork.newInstance(1)

    @Test
    fun run() {
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> events += "crash on ${thread.name}: $e" }
        StubKeyStore.install()
        StubBackend.start()
        try {
            val launch = Intent.makeMainActivity(ComponentName(app, MainActivity::class.java))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            activities += Robolectric.buildActivity(MainActivity::class.java, launch).setup()
            // As a device does, the system hands the default network, online, to the app's callbacks.
            network(online = true)
            report(::settle)
            val input = System.getProperty(INPUT)?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
            input.forEachLine { step(it.trim()) }
        } finally {
            StubBackend.stop()
        }
    }

    private fun step(line: String) {
        if (line.isEmpty()) return
        if (line.startsWith("#")) return println(line)
        println("> $line")
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        report {
            when (word) {
                ":wait" -> repeat((rest.toDouble() * 20).toInt()) {
                    Thread.sleep(50)
                    report {
                        looper.idleFor(Duration.ofMillis(50))
                        settle()
                    }
                }
                ":screen" -> screen()
                ":tap" -> tap(rest.removeSurrounding("\""))
                ":intent" -> deliver(Regex("""(?:"(?:[^"\\]|\\.)*"|\S)+""").findAll(rest).map { it.value }.toList())
                ":as" -> backend(rest)
                ":contact" -> contact(literals(rest))
                ":fetch" -> fetch(rest.substringBefore(' '), rest.substringAfter(' ', "").trim().ifEmpty { null })
                ":network" -> network(online = mapOf("lost" to false, "online" to true)[rest] ?: error("usage: :network lost|online"))
                ":action" -> action(rest.removeSurrounding("\""))
                ":broadcast" -> app.sendBroadcast(Intent(rest).setPackage(app.packageName))
                else -> if (word.startsWith(":")) println("error: unknown command $word") else call(word, rest)
            }
        }
        report(::settle)
    }

    private fun report(block: () -> Unit) = try {
        block()
    } catch (e: Throwable) {
        println("error: ${(e as? InvocationTargetException)?.targetException ?: e}")
    }

    private fun literals(text: String): List<Any?> {
        val tokener = JSONTokener(text)
        val args = mutableListOf<Any?>()
        while (tokener.more()) args += tokener.nextValue().takeIf { it != JSONObject.NULL }
        return args
    }

    /** Runs block on a thread of that name, as a WebView calls the app, while the main looper goes on. */
    private fun <T> offMain(thread: String, block: () -> T): T {
        val task = FutureTask(block)
        Thread(task, thread).start()
        while (!task.isDone) {
            looper.idle()
            Thread.sleep(5)
        }
        return try {
            task.get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    private fun call(name: String, arguments: String) {
        val args = literals(arguments)
        val bridge = checkNotNull(shadowOf(webView()).getJavascriptInterface(MainActivity.BRIDGE_NAME)) { "no ${MainActivity.BRIDGE_NAME} registered" }
        val method = bridge.javaClass.methods.firstOrNull {
            it.name == name && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: error("no @JavascriptInterface method $name with ${args.size} arguments")
        val values = method.parameterTypes.zip(args) { type, value -> convert(type, value) }
        val result = offMain("JavaBridge") { method.invoke(bridge, *values.toTypedArray()) }
        println("→ " + if (method.returnType == Void.TYPE) "(void)" else if (result is String) JSONObject.quote(result) else result)
    }

    private fun convert(type: Class<*>, value: Any?): Any? = when (type) {
        String::class.java -> value?.toString()
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as Number).toInt()
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as Number).toLong()
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value as Boolean
        else -> value
    }

    private fun screen() {
        val top = foreground()
        println("screen: ${top?.javaClass?.simpleName ?: "(none)"}")
        top?.let { views(it.window.decorView) }.orEmpty().filterIsInstance<TextView>()
            .filter { it.isShown && it.text.isNotBlank() }.forEach { println("  text: ${it.text}") }
        app.getSystemService(NotificationManager::class.java).activeNotifications.forEach {
            val extras = it.notification.extras
            println("  notification ${it.id}: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        started.forEach { println("  started $it") }
    }

    private fun tap(text: String) {
        val activity = checkNotNull(foreground()) { "no activity in front" }
        val view = views(activity.window.decorView).firstOrNull {
            it.isShown && ((it as? TextView)?.text?.toString()?.trim() == text || it.contentDescription?.toString() == text)
        } ?: error("no view shows \"$text\"")
        val target = generateSequence(view) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } ?: view
        println("→ ${target.performClick()}")
    }

    private fun deliver(args: List<String>) {
        require(args.isNotEmpty()) { "usage: :intent URI|action:NAME [key=value…]" }
        val intent = if (args[0].startsWith("action:")) Intent(args[0].removePrefix("action:"))
            else Intent(Intent.ACTION_VIEW, Uri.parse(args[0]))
        intent.setClass(app, MainActivity::class.java)
        for (extra in args.drop(1)) {
            val (key, text) = extra.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (val value = runCatching { JSONTokener(text).run { nextValue().takeIf { !more() } } }.getOrNull() ?: text) {
                is Boolean -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                else -> intent.putExtra(key, if (value == JSONObject.NULL) null else value.toString())
            }
        }
        val main = activities.lastOrNull { it.get() is MainActivity } ?: error("MainActivity is not running")
        if (main === activities.last()) main.pause().newIntent(intent).resume() else main.newIntent(intent)
    }

    /** As the contacts app returns the picked row to MainActivity's last pick, or cancels it. */
    private fun contact(args: List<Any?>) {
        require(args.size in setOf(0, 2)) { "usage: :contact [\"NAME\" \"NUMBER\"]" }
        val main = mainActivity()
        val pick = generateSequence { shadowOf(main).nextStartedActivityForResult }.lastOrNull()?.intent
            ?: error("no contact pick is pending")
        if (args.isEmpty()) return shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null)
        val row = Uri.parse("content://com.android.contacts/data/${++contacts}")
        shadowOf(main.contentResolver).setCursor(row, RoboCursor().apply {
            setColumnNames(listOf(Phone.DISPLAY_NAME, Phone.NUMBER))
            setResults(arrayOf(args.map { it.toString() }.toTypedArray<Any>()))
        })
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(row))
    }

    private fun fetch(url: String, range: String?) {
        require(url.isNotEmpty()) { "usage: :fetch URL [RANGE]" }
        val view = webView()
        val response = offMain("Chrome_IOThread") { shadowOf(view).webViewClient.shouldInterceptRequest(view, resourceRequest(url, range)) }
            ?: return println("→ left to the WebView")
        val length = response.data?.use { it.readBytes().size }
        println("→ ${response.statusCode} ${response.mimeType} Content-Range: ${response.responseHeaders?.get("Content-Range")}, $length bytes")
    }

    private fun network(online: Boolean) {
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach {
            if (!online) return@forEach it.onLost(network)
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, capabilities)
        }
    }

    private fun action(title: String) {
        val action = app.getSystemService(NotificationManager::class.java).activeNotifications
            .flatMap { it.notification.actions.orEmpty().asList() }.firstOrNull { it.title.toString() == title }
            ?: error("no notification action \"$title\"")
        action.actionIntent.send()
    }

    private fun backend(rest: String) {
        val parts = rest.split(Regex("\\s+"), limit = 4)
        require(parts.size >= 3) { "usage: :as USER METHOD PATH [JSON]" }
        val (status, body) = StubBackend.asUser(parts[0], parts[1], parts[2], parts.getOrNull(3))
        println("$status $body")
    }

    /** Runs what is due on the main thread, starts what the app started, closes what it finished, prints. */
    private fun settle() {
        looper.idle()
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            started += "activity ${describe(intent)}"
            appClass(intent, Activity::class.java)?.let { open(it, intent) }
            looper.idle()
        }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            started += "service ${describe(intent)}"
            val cls = appClass(intent, Service::class.java) ?: continue
            services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }
                .withIntent(intent).startCommand(0, ++startId)
            looper.idle()
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        services.values.removeIf { controller -> shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() } }
        closeFinished()
        looper.idle()
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            events += "toast: ${ShadowToast.getTextOfLatestToast()}"
        }
        synchronized(events) {
            events.forEach(::println)
            events.clear()
        }
    }

    /** As the system starts one of the app's (singleTop) activities; with CLEAR_TOP those above it finish. */
    private fun open(cls: Class<out Activity>, intent: Intent) {
        val existing = activities.lastOrNull { it.get().javaClass == cls && !it.get().isFinishing }
        when {
            existing != null && existing === activities.last() -> existing.pause().newIntent(intent).resume()
            existing != null && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 -> {
                activities.subList(activities.indexOf(existing) + 1, activities.size).forEach { it.get().finish() }
                closeFinished(existing to intent)
            }
            else -> {
                val below = activities.lastOrNull()?.pause()
                activities += Robolectric.buildActivity(cls, intent).setup()
                below?.stop()
            }
        }
    }

    /** Destroys finished activities; when the one in front goes, the one under it comes back. */
    private fun closeFinished(newIntent: Pair<ActivityController<*>, Intent>? = null) {
        val done = activities.filter { it.get().isFinishing }
        if (done.isEmpty()) return
        val top = activities.last()
        activities.removeAll(done)
        if (top in done) {
            top.pause()
            activities.lastOrNull()?.let { back ->
                back.restart()
                if (newIntent?.first === back) back.newIntent(newIntent.second)
                back.resume()
            }
            top.stop()
        }
        done.asReversed().forEach { it.destroy() }
    }

    private fun foreground(): Activity? = activities.lastOrNull { !it.get().isFinishing }?.get()

    private fun mainActivity(): Activity = activities.first { it.get() is MainActivity }.get()

    private fun webView(): WebView = mainActivity().findViewById(R.id.webView)

    private fun <T> appClass(intent: Intent, base: Class<T>): Class<out T>? =
        intent.component?.takeIf { it.packageName == app.packageName }
            ?.let { runCatching { Class.forName(it.className).asSubclass(base) }.getOrNull() }

    private fun describe(intent: Intent): String {
        val extras = intent.extras?.let { bundle -> bundle.keySet().joinToString { "$it=${bundle.get(it)}" } }
        return listOfNotNull(
            intent.action?.let { "action=$it" },
            intent.component?.let { "component=${it.flattenToShortString()}" },
            intent.data?.let { "data=$it" },
            extras?.let { "extras={$it}" },
        ).joinToString(" ")
    }

    companion object {
        private const val INPUT = "weldaro.console.input"
        val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

        /** The view and all views under it. */
        fun views(view: View): Sequence<View> = sequence {
            yield(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
        }

        /** The WebView's GET of a sub-resource, with range as its Range header when given. */
        fun resourceRequest(url: String, range: String?) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = range?.let { mapOf("Range" to it) }.orEmpty()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty(INPUT, File(it).absolutePath) }
            val result = JUnitCore().run(Console::class.java)
            result.failures.forEach { println("failed: ${it.trace}") }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
