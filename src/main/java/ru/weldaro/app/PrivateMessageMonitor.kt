/*
 * Polls the private message inbox every five seconds while an activity is in the foreground, and
 * turns each returned item into a notification. resume starts a poll at once, pause cancels queued
 * ticks, and clear bumps a generation counter so that the result of a request already in flight is
 * dropped. Fields are read and written only on the main looper, and the network call runs on a
 * worker thread. The busy flag keeps at most one request in flight.
 */
package ru.weldaro.app

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import org.json.JSONObject
import ru.weldaro.app.nativeui.NativePrivateMessageInbox
import ru.weldaro.app.nativeui.NativeSessionStore

object PrivateMessageMonitor {

    /**
     * Main-looper handler: every tick and every result callback runs here, which is why the fields
     * need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Фоновое приложение ничего не проверяет и не расходует сеть. */
    private var foreground: WeakReference<Activity> = WeakReference(null)
    private var context: WeakReference<Context> = WeakReference(null)
    /**
     * Set while a request is in flight. A tick that arrives meanwhile returns without
     * rescheduling, and the pending result schedules the next tick.
     */
    private var busy = false
    /**
     * Incremented by clear. A poll captures the value and discards its response if it has changed
     * by the time the result arrives.
     */
    private var generation = 0

    private val tick = object : Runnable {
        override fun run() = poll()
    }

    fun resume(activity: Activity) {
        foreground = WeakReference(activity)
        context = WeakReference(activity.applicationContext)
        // Removing the tick first keeps only one queued when resume is called repeatedly.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun pause(activity: Activity) {
        // Only the activity that registered clears the reference, so a late pause from an old
        // activity does not stop polling for a newer one.
        if (foreground.get() === activity) foreground.clear()
        handler.removeCallbacks(tick)
    }

    fun clear() {
        generation += 1
        handler.removeCallbacks(tick)
        schedule()
    }

    private fun schedule() {
        handler.removeCallbacks(tick)
        // No tick is posted when nothing is in the foreground, so polling stops until the next
        // resume.
        if (foreground.get() != null) handler.postDelayed(tick, 5_000L)
    }

    private fun poll() {
        val appContext = context.get() ?: return
        if (foreground.get() == null || busy) return
        val run = generation
        busy = true
        Thread {
            val token = NativeSessionStore(appContext).accessForRequest("")
            val response = NativePrivateMessageInbox.poll("", token)
            handler.post {
                busy = false
                if (run != generation || foreground.get() == null) {
                    schedule()
                    return@post
                }
                // Compares the token used for the request with the one stored now, treating null
                // as empty, so a response fetched for a session that has since changed is not
                // shown.
                if (token != (NativeSessionStore(appContext).readAccessToken() ?: "")) {
                    schedule()
                    return@post
                }
                if (response.first == 200 && token.isNotBlank()) {
                    // A parse failure is swallowed here, and items before the failing one have
                    // already been shown.
                    runCatching {
                        val array = JSONObject(response.second).optJSONArray("items") ?: return@runCatching
                        for (index in 0 until array.length()) {
                            val item = array.optJSONObject(index) ?: continue
                            val payload = listOf(
                                "senderId", "senderName", "senderUsername", "recipientId", "messageId"
                            ).associateWith { key -> item.optString(key).takeIf { it != "null" } ?: "" }
                            val name = payload["senderName"]
                            val title = "Вам пишет $name"
                            val body = item.optString("body").ifBlank { "Новое сообщение" }
                            PrivateMessageNotifications.show(appContext, payload, title, body, "")
                        }
                    }
                }
                // Reached on every path that handled a response, so polling continues.
                schedule()
            }
        }.start()
    }
}
