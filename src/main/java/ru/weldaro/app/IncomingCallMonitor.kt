/*
 * Polls the server every 3 seconds for an incoming call. When a call arrives while an activity is
 * in front, it starts the ringing service and opens the incoming call screen. resume and pause
 * track the foreground activity, and handled and clear reset the current call. poll makes the
 * request on a new thread and posts its result back to the main looper, where the fields are
 * updated. busy stops requests from overlapping, account ties the dedup gate to the session token,
 * and activeId with ringingUntil keep polling going for 65 seconds after a call is shown, even
 * without a foreground activity.
 */
package ru.weldaro.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import org.json.JSONObject
import ru.weldaro.app.nativeui.NativeIncomingCalls
import ru.weldaro.app.nativeui.NativeSessionStore

object IncomingCallMonitor {
    /**
     * Ticks and result handling both run on this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val gate = NativeIncomingCalls.Gate()
    /**
     * Weak references so the monitor does not keep the activity or context alive.
     */
    private var foreground = WeakReference<Activity?>(null)
    private var context = WeakReference<Context?>(null)
    /**
     * True while a request thread runs; it is cleared only inside the posted result handler.
     */
    private var busy = false
    /**
     * The token the gate was last switched to; empty after clear.
     */
    private var account = ""
    /**
     * Zero means no call is being shown.
     */
    private var activeId = 0L
    /**
     * Wall-clock time in ms after which a shown call no longer keeps polling alive.
     */
    private var ringingUntil = 0L

    fun resume(activity: Activity) {
        context = WeakReference(activity.applicationContext)
        foreground = WeakReference(activity)
        // Removing first means repeated resumes never queue duplicate ticks.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun pause(activity: Activity) {
        // Only clears if this is the same activity, so a late pause from an older activity does
        // not drop a newer one.
        if (foreground.get() === activity) foreground.clear()
        // With a call active, ticks continue until ringingUntil runs out.
        if (activeId == 0L) handler.removeCallbacks(tick)
    }

    fun handled(rawId: String) {
        // A non-numeric or stale id leaves the active call untouched, but polling is still
        // rescheduled.
        rawId.toLongOrNull()?.takeIf { it == activeId }?.let {
            activeId = 0
            ringingUntil = 0
        }
        handler.removeCallbacks(tick)
        schedule()
    }

    fun clear() {
        handler.removeCallbacks(tick)
        gate.clear()
        account = ""
        val applicationContext = context.get()
        if (applicationContext != null && activeId > 0) {
            IncomingCallActivity.dismissIncomingCall(applicationContext, activeId.toString())
        }
        activeId = 0
        ringingUntil = 0
        // Restarts polling after 3 s only when an activity is in front.
        if (foreground.get() != null) handler.postDelayed(tick, 3000)
    }

    private val tick = Runnable { poll() }

    // Keeps polling while an activity is in front or a call is still ringing
    private fun schedule() {
        handler.removeCallbacks(tick)
        // For example, with activeId 5, no foreground and ringingUntil 65 s ahead, ticks continue
        // every 3 s for about 65 s.
        if (foreground.get() != null || activeId > 0 && System.currentTimeMillis() < ringingUntil) {
            handler.postDelayed(tick, 3000)
        }
    }

    private fun poll() {
        val applicationContext = context.get() ?: return
        // Repeats the schedule condition, because a tick may already be queued when the state
        // changes.
        if (busy || foreground.get() == null && (activeId == 0L || System.currentTimeMillis() >= ringingUntil)) return
        busy = true
        Thread {
            val requestToken = NativeSessionStore(applicationContext)
                .accessForRequest("https://club.example/")
            val (status, body) = NativeIncomingCalls.poll(
                "https://club.example/",
                requestToken
            )
            // Drop the result if the session changed while the request was running
            val stillCurrent = requestToken == NativeSessionStore(applicationContext).readAccessToken().orEmpty()
            // Back on the main looper, so the fields below are touched only from there.
            handler.post {
                busy = false
                if (!stillCurrent) {
                    schedule()
                    return@post
                }
                // A new token means a different session, so the call from the previous account is
                // dismissed and the gate is reset.
                if (account != requestToken) {
                    if (activeId > 0) {
                        IncomingCallActivity.dismissIncomingCall(applicationContext, activeId.toString())
                    }
                    activeId = 0
                    account = requestToken
                    gate.changeAccount(requestToken)
                }
                // A blank token ends monitoring through clear, which handles its own rescheduling.
                if (requestToken.isBlank()) {
                    clear()
                    return@post
                }
                // Non-200 statuses and JSON errors skip handling but still reach schedule below.
                // return@runCatching leaves only this block.
                if (status == 200) runCatching {
                    val root = JSONObject(body)
                    if (root.optBoolean("ok")) {
                        val call = root.optJSONObject("incoming")
                        // No incoming call from the server dismisses any call still shown.
                        if (call == null) {
                            if (activeId > 0) IncomingCallActivity.dismissIncomingCall(
                                applicationContext,
                                activeId.toString()
                            )
                            activeId = 0
                            ringingUntil = 0
                        } else {
                            val callId = call.optLong("id")
                            // Shows a call only with an activity in front, when it was not
                            // recently declined, and when the gate accepts this id and status.
                            if (
                                foreground.get() != null &&
                                !IncomingCallActivity.isCallRecentlyDeclined(
                                    applicationContext,
                                    callId.toString()
                                ) &&
                                gate.shouldShow(callId, call.optString("status"))
                            ) {
                                val currentActivity = foreground.get() ?: return@runCatching
                                val caller = call.optString("callerUsername")
                                    .takeIf { it.isNotBlank() && it != "null" }
                                    ?: return@runCatching
                                // Any mode other than "video" is treated as audio.
                                val mode = if (call.optString("mode") == "video") "video" else "audio"
                                // The caller name is percent-encoded by Uri.encode before it goes
                                // into the query.
                                val url = "https://club.example/".trimEnd('/') +
                                    "/aspnet/messages/call?user=${Uri.encode(caller)}&mode=$mode&autojoin=1"
                                val alertIntent = Intent(
                                    currentActivity,
                                    IncomingCallActivity::class.java
                                ).apply {
                                    action = IncomingCallActivity.ACTION_SHOW
                                    putExtra(IncomingCallActivity.EXTRA_CALL_ID, callId.toString())
                                    putExtra(IncomingCallActivity.EXTRA_CALL_UUID, call.optString("uuid"))
                                    putExtra(IncomingCallActivity.EXTRA_CALL_URL, url)
                                    // Falls back to the user name when callerName is absent.
                                    putExtra(IncomingCallActivity.EXTRA_CALLER_NAME, call.optString("callerName", caller))
                                    putExtra(IncomingCallActivity.EXTRA_CALLER_HANDLE, "@$caller")
                                    putExtra(IncomingCallActivity.EXTRA_CALLER_AVATAR, call.optString("callerAvatar"))
                                    putExtra(IncomingCallActivity.EXTRA_CALL_TYPE, mode)
                                    putExtra(IncomingCallActivity.EXTRA_NOTIFICATION_ID, IncomingCallActivity.INCOMING_CALL_NOTIFICATION_ID)
                                    putExtra(IncomingCallActivity.EXTRA_RINGING_BY_SERVICE, true)
                                }
                                activeId = callId
                                // Set before the service starts, so polling stays alive for 65 s
                                // even if the activity goes away.
                                ringingUntil = System.currentTimeMillis() + 65_000
                                val serviceStarted = runCatching {
                                    CallRingingService.start(currentActivity, alertIntent)
                                }.isSuccess
                                if (!serviceStarted) {
                                    // Tells the call screen that the service is not ringing.
                                    alertIntent.putExtra(IncomingCallActivity.EXTRA_RINGING_BY_SERVICE, false)
                                }
                                currentActivity.startActivity(alertIntent)
                                Log.i("ExampleCalls", "Incoming $mode notification shown")
                            }
                        }
                    }
                }
                // Runs after every result with a non-blank token, including errors and ignored
                // calls.
                schedule()
            }
        }.start()
    }
}
