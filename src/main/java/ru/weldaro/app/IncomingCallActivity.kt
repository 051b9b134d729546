/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen. It rings and
 * vibrates unless the sender says a service already rings, and ends the call on accept, decline, a
 * one-minute timeout or a remote dismiss broadcast. Every intent, from onCreate or onNewIntent,
 * passes through handleIntent. It stores the call URL, notification id and call id in fields that
 * all later actions read. It then either acts at once on ACCEPT or DECLINE, or builds the layout
 * and starts ringing and the timeout. Accept and decline both stop ringing, stop
 * CallRingingService, cancel the notification and report to the server on a background thread;
 * only accept waits for the status code before opening MainActivity. The companion object keeps a
 * two-minute record of one declined call id in shared preferences, and lets other code close this
 * screen through a package-local broadcast.
 */
package ru.weldaro.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.net.URL
import java.util.Locale
import ru.weldaro.app.nativeui.NativeCallActions
import ru.weldaro.app.nativeui.NativeSessionStore

class IncomingCallActivity : AppCompatActivity() {
  private var ringtone: Ringtone? = null
  private var vibrator: Vibrator? = null
  private lateinit var avatarView: ImageView

  /**
   * Replaced on every handleIntent; it is the address handed to MainActivity after a successful
   * accept.
   */
  private var callUrl: String = DEFAULT_WEB_URL
  private var callId: String = ""
  /**
   * -1 means no id was supplied: cancelNotification skips values <= 0, and each
   * CallRingingService.stop call falls back to INCOMING_CALL_NOTIFICATION_ID.
   */
  private var notificationId: Int = -1
  /**
   * Set by the first acceptCall and never cleared, so repeated taps or a second ACCEPT intent on
   * this instance send no second accept request.
   */
  private var callActionPending = false
  /**
   * Keeps registerDismissReceiver and unregisterDismissReceiver from registering twice or
   * unregistering a receiver that was never registered.
   */
  private var dismissReceiverRegistered = false
  private val timeoutHandler = Handler(Looper.getMainLooper())
  /**
   * Posted on the main looper after CALL_TIMEOUT_MS, so an unanswered call goes down the same path
   * as a tap on the decline button.
   */
  private val autoDeclineRunnable = Runnable { declineCall(fromAutoTimeout = true) }

  private val dismissReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action != ACTION_REMOTE_DISMISS) return
      val dismissedCallId = intent.getStringExtra(EXTRA_CALL_ID)?.trim().orEmpty()
      // The broadcast is ignored only when both ids are known and differ; a blank id on either
      // side dismisses the current screen, e.g. dismissed "42" with current "" closes it.
      if (dismissedCallId.isNotBlank() && callId.isNotBlank() && dismissedCallId != callId) return
      dismissFromRemote()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    prepareWindowForIncomingCall()
    // Registered before handleIntent, so a dismiss broadcast sent while the intent is being
    // handled still reaches this screen.
    registerDismissReceiver()
    handleIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Keeps getIntent() in step with the call now being handled.
    setIntent(intent)
    handleIntent(intent)
  }

  override fun onDestroy() {
    cancelAutoDecline()
    stopRinging()
    // Runs however the activity ends, so the ringing service is stopped even when no button was
    // pressed.
    CallRingingService.stop(this, if (notificationId > 0) notificationId else INCOMING_CALL_NOTIFICATION_ID)
    unregisterDismissReceiver()
    super.onDestroy()
  }

  private fun handleIntent(sourceIntent: Intent?) {
    val action = sourceIntent?.action.orEmpty()
    // Extras are tried in order: EXTRA_CALL_URL, then "open_url", then the default; normalizeUrl
    // resolves relative values against the default base.
    callUrl = normalizeUrl(sourceIntent?.getStringExtra(EXTRA_CALL_URL) ?: sourceIntent?.getStringExtra("open_url") ?: DEFAULT_WEB_URL)
    notificationId = sourceIntent?.getIntExtra(EXTRA_NOTIFICATION_ID, -1) ?: -1
    callId = sourceIntent?.getStringExtra(EXTRA_CALL_ID)?.trim().orEmpty()

    // ACCEPT and DECLINE act straight away, without building the layout, ringing or scheduling the
    // timeout.
    if (action == ACTION_ACCEPT) {
      acceptCall()
      return
    }
    if (action == ACTION_DECLINE) {
      declineCall()
      return
    }

    val callerName = sourceIntent?.getStringExtra(EXTRA_CALLER_NAME).orEmpty().ifBlank { "Пример" }
    val callerHandle = sourceIntent?.getStringExtra(EXTRA_CALLER_HANDLE).orEmpty().ifBlank { "Входящий звонок" }
    // Lowercased with Locale.ROOT so matching does not depend on the device locale; "VIDEO_CALL"
    // selects video, while an empty or other value selects audio.
    val callTypeRaw = sourceIntent?.getStringExtra(EXTRA_CALL_TYPE).orEmpty().lowercase(Locale.ROOT)
    val isVideo = callTypeRaw.contains("video") || callTypeRaw.contains("видео")

    // Runs for each shown call, so a new call via onNewIntent replaces the previous layout and
    // avatarView.
    setContentView(buildCallLayout(callerName, callerHandle, isVideo))
    val callerAvatar = sourceIntent?.getStringExtra(EXTRA_CALLER_AVATAR).orEmpty().trim()
    if (callerAvatar.isNotBlank()) loadAvatarAsync(callerAvatar)
    // The activity rings itself only when the extra is absent or false, so it does not add a
    // second ringtone and vibration to the service's.
    if (sourceIntent?.getBooleanExtra(EXTRA_RINGING_BY_SERVICE, false) != true) {
      startRinging()
    }
    // Rescheduling first cancels any earlier timeout, so each shown call gets a fresh full window.
    scheduleAutoDecline()
  }

  private fun prepareWindowForIncomingCall() {
    // From API 27 the activity methods replace the deprecated window flags used below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
    // Holds the screen on for as long as this window is visible.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.statusBarColor = Color.rgb(5, 11, 20)
    window.navigationBarColor = Color.rgb(5, 11, 20)
  }

  /**
   * avatarView is assigned here, so loadAvatarAsync must only run after this method.
   */
  private fun buildCallLayout(callerName: String, callerHandle: String, isVideo: Boolean): View {
    val root = FrameLayout(this).apply {
      setBackgroundColor(Color.rgb(5, 11, 20))
      setPadding(dp(24), dp(28), dp(24), dp(28))
    }

    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(18), dp(18), dp(18), dp(18))
      background = ContextCompat.getDrawable(this@IncomingCallActivity, R.drawable.main_window_bg)
    }

    val typeView = TextView(this).apply {
      text = if (isVideo) "Видеозвонок" else "Аудиозвонок"
      setTextColor(Color.rgb(165, 190, 210))
      textSize = 16f
      gravity = Gravity.CENTER
    }

    // The logo is a placeholder until loadAvatarAsync delivers a bitmap; clipToOutline crops the
    // image to the background drawable's outline.
    avatarView = ImageView(this).apply {
      setImageResource(R.drawable.logo_andr)
      scaleType = ImageView.ScaleType.CENTER_CROP
      background = ContextCompat.getDrawable(this@IncomingCallActivity, R.drawable.bg_loading_chip)
      clipToOutline = true
    }

    val nameView = TextView(this).apply {
      text = callerName
      setTextColor(Color.WHITE)
      textSize = 32f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
      maxLines = 2
    }

    val handleView = TextView(this).apply {
      text = callerHandle
      setTextColor(Color.rgb(190, 205, 220))
      textSize = 18f
      gravity = Gravity.CENTER
    }

    val hintView = TextView(this).apply {
      text = "Входящий звонок Пример"
      setTextColor(Color.rgb(80, 235, 150))
      textSize = 14f
      gravity = Gravity.CENTER
    }

    content.addView(spacer(24))
    // Size is in density pixels, e.g. 150 dp at density 2.0 gives 300 px.
    content.addView(avatarView, LinearLayout.LayoutParams(dp(150), dp(150)).apply { gravity = Gravity.CENTER_HORIZONTAL })
    content.addView(spacer(20))
    content.addView(nameView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    content.addView(spacer(6))
    content.addView(typeView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    content.addView(spacer(8))
    content.addView(handleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    content.addView(spacer(14))
    content.addView(hintView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    content.addView(spacer(34))

    val actions = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
    }

    // Both buttons have width 0 and weight 1, so they split the row equally, with 10 dp on each
    // side of the gap.
    actions.addView(
      callButton("Отклонить", Color.rgb(230, 45, 48)) { declineCall() },
      LinearLayout.LayoutParams(0, dp(58), 1f).apply { marginEnd = dp(10) }
    )
    actions.addView(
      callButton("Ответить", Color.rgb(22, 185, 104)) { acceptCall() },
      LinearLayout.LayoutParams(0, dp(58), 1f).apply { marginStart = dp(10) }
    )

    content.addView(actions, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

    root.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
      gravity = Gravity.CENTER
    })
    return root
  }

  /**
   * Builds a plain TextView styled as a rounded, filled button that runs onClick when tapped.
   */
  private fun callButton(textValue: String, color: Int, onClick: () -> Unit): TextView {
    return TextView(this).apply {
      text = textValue
      setTextColor(Color.WHITE)
      textSize = 18f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
      background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(18).toFloat()
        setColor(color)
      }
      setOnClickListener { onClick() }
    }
  }

  private fun startRinging() {
    // Clears any earlier ringtone and vibration first, so a repeated call does not leave the
    // previous ones running.
    stopRinging()
    // Falls back from the default ringtone to the default notification sound, then to the bundled
    // raw sound.
    var uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    if (uri == null) uri = Uri.parse("android.resource://$packageName/${R.raw.weldaro_call}")
    ringtone = RingtoneManager.getRingtone(applicationContext, uri)?.apply {
      audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      // Looping is set only on API 28 and later; on older versions the ringtone plays once while
      // vibration keeps repeating.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        isLooping = true
      }
      play()
    }
    vibrator = getDeviceVibrator()
    // Times in ms alternate wait and vibrate: 0 wait, 800 on, 350 off, 800 on, 650 off; repeat
    // index 0 loops the whole 2600 ms cycle until cancel().
    val pattern = longArrayOf(0, 800, 350, 800, 650)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
    } else {
      @Suppress("DEPRECATION")
      vibrator?.vibrate(pattern, 0)
    }
  }

  private fun stopRinging() {
    // Failures while stopping are ignored, so the fields are still cleared and teardown continues.
    runCatching {
      ringtone?.takeIf { it.isPlaying }?.stop()
    }
    ringtone = null
    runCatching { vibrator?.cancel() }
    vibrator = null
  }

  private fun acceptCall() {
    if (callActionPending) return
    callActionPending = true
    IncomingCallMonitor.handled(callId)
    // Records the id through markCallDeclined, so isCallRecentlyDeclined reports it for the next
    // two minutes after an accept as well.
    markCallDeclined(this, callId)
    cancelAutoDecline()
    stopRinging()
    CallRingingService.stop(this, if (notificationId > 0) notificationId else INCOMING_CALL_NOTIFICATION_ID)
    cancelNotification()
    // The request runs off the main thread; the result comes back to the UI through runOnUiThread.
    Thread {
      val baseUrl = DEFAULT_WEB_URL
      val access = NativeSessionStore(applicationContext).accessForRequest(baseUrl)
      // A non-numeric id is sent as 0 here, whereas notifyServerCallAction sends nothing in that
      // case.
      val parsedCallId = callId.toLongOrNull() ?: 0L
      val status = NativeCallActions.send(
        base = baseUrl,
        token = access,
        cookie = "",
        action = "accept",
        callId = parsedCallId
      )
      Log.i("PrimerCalls", "Incoming action accept -> $status")
      runOnUiThread {
        // The activity may have been finished or destroyed while the request ran; then the result
        // is dropped.
        if (isFinishing || isDestroyed) return@runOnUiThread
        // Any 2xx opens the call; 404 and 409 show the same message; every other status shows the
        // generic one. The activity finishes in all three cases.
        if (status in 200..299) {
          openAcceptedCall()
        } else {
          val message = when (status) {
            409 -> "Звонок уже завершён."
            404 -> "Звонок уже завершён."
            else -> "Не удалось принять звонок. Проверьте соединение и авторизацию."
          }
          Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        finish()
      }
    }.start()
  }

  private fun openAcceptedCall() {
    val intent = Intent(this, MainActivity::class.java).apply {
      action = ACTION_OPEN_ACCEPTED_CALL
      // With CLEAR_TOP and SINGLE_TOP an existing MainActivity on top of its task receives the
      // intent through onNewIntent instead of a new instance being stacked.
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_NEW_TASK
      // The URL travels three ways, as both extras and as the intent data.
      putExtra("open_url", callUrl)
      putExtra("url", callUrl)
      data = Uri.parse(callUrl)
    }
    startActivity(intent)
  }

  /**
   * Unlike acceptCall, this finishes at once and does not wait for the server's answer to the
   * reject.
   */
  private fun declineCall(fromAutoTimeout: Boolean = false) {
    IncomingCallMonitor.handled(callId)
    cancelAutoDecline()
    markCallDeclined(this, callId)
    stopRinging()
    CallRingingService.stop(this, if (notificationId > 0) notificationId else INCOMING_CALL_NOTIFICATION_ID)
    cancelNotification()
    notifyServerCallAction("reject")
    finish()
  }

  /**
   * Closes the screen locally only: no server request is sent and the call is not marked declined.
   */
  private fun dismissFromRemote() {
    cancelAutoDecline()
    stopRinging()
    CallRingingService.stop(this, if (notificationId > 0) notificationId else INCOMING_CALL_NOTIFICATION_ID)
    cancelNotification()
    finish()
  }

  private fun registerDismissReceiver() {
    if (dismissReceiverRegistered) return
    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, matching
    // dismissIncomingCall, which also sets the target package.
    ContextCompat.registerReceiver(
      this,
      dismissReceiver,
      IntentFilter(ACTION_REMOTE_DISMISS),
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
    dismissReceiverRegistered = true
  }

  private fun unregisterDismissReceiver() {
    if (!dismissReceiverRegistered) return
    // An error from unregistering is ignored, and the flag is cleared either way.
    runCatching { unregisterReceiver(dismissReceiver) }
    dismissReceiverRegistered = false
  }

  private fun scheduleAutoDecline() {
    cancelAutoDecline()
    timeoutHandler.postDelayed(autoDeclineRunnable, CALL_TIMEOUT_MS)
  }

  private fun cancelAutoDecline() {
    timeoutHandler.removeCallbacks(autoDeclineRunnable)
  }

  private fun notifyServerCallAction(action: String) {
    // A blank or non-numeric call id sends no request at all.
    val parsedCallId = callId.toLongOrNull() ?: return
    Thread {
      // Any exception in the request is swallowed; the outcome is only logged.
      runCatching {
        val baseUrl = DEFAULT_WEB_URL
        val access = NativeSessionStore(applicationContext).accessForRequest(baseUrl)
        val code = NativeCallActions.send(
          base = baseUrl,
          token = access,
          cookie = "",
          action = action,
          callId = parsedCallId
        )
        Log.i("PrimerCalls", "Incoming action $action -> $code")
      }
    }.start()
  }

  /**
   * Joins the cookies stored for the default URL and for callUrl into one header: "a=1; b=2" and
   * "b=2; c=3" give "a=1; b=2; c=3". A lookup that throws contributes nothing.
   */
  private fun buildCookieHeader(): String {
    val manager = CookieManager.getInstance()
    val values = listOfNotNull(
      runCatching { manager.getCookie(DEFAULT_WEB_URL) }.getOrNull(),
      runCatching { manager.getCookie(callUrl) }.getOrNull()
    ).flatMap { it.split(";") }
      .map { it.trim() }
      .filter { it.isNotBlank() }
      .distinct()
    return values.joinToString("; ")
  }

  private fun cancelNotification() {
    // Ids <= 0 mean none was supplied, so nothing is cancelled.
    if (notificationId <= 0) return
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.cancel(notificationId)
  }

  /**
   * On API 31 and later the vibrator comes from VibratorManager; earlier versions use the
   * deprecated service.
   */
  private fun getDeviceVibrator(): Vibrator {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val manager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
      manager.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
  }

  private fun normalizeUrl(rawUrl: String): String {
    val trimmed = rawUrl.trim()
    if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
    val base = DEFAULT_WEB_URL.trimEnd('/')
    return if (trimmed.startsWith("/")) base + trimmed else "$base/$trimmed"
  }

  /**
   * Downloads and decodes on a background thread; any failure or undecodable data leaves the
   * placeholder logo in place.
   */
  private fun loadAvatarAsync(rawUrl: String) {
    Thread {
      val bitmap = runCatching {
        val url = normalizeUrl(rawUrl)
        URL(url).openStream().use { BitmapFactory.decodeStream(it) }
      }.getOrNull()
      if (bitmap != null) {
        runOnUiThread { avatarView.setImageBitmap(bitmap) }
      }
    }.start()
  }

  private fun spacer(height: Int): View {
    return View(this).apply {
      layoutParams = LinearLayout.LayoutParams(1, dp(height))
    }
  }

  private fun dp(value: Int): Int {
    // Truncates toward zero, e.g. 18 dp at density 2.625 is 47.25 and becomes 47 px.
    return (value * resources.displayMetrics.density).toInt()
  }

  companion object {
    const val ACTION_SHOW = "ru.weldaro.app.incoming_call.SHOW"
    const val ACTION_ACCEPT = "ru.weldaro.app.incoming_call.ACCEPT"
    const val ACTION_DECLINE = "ru.weldaro.app.incoming_call.DECLINE"
    const val ACTION_REMOTE_DISMISS = "ru.weldaro.app.incoming_call.REMOTE_DISMISS"
    const val ACTION_OPEN_ACCEPTED_CALL = "ru.weldaro.app.OPEN_ACCEPTED_CALL"
    /**
     * Preferences file holding the last declined call id and the time until which it counts.
     */
    private const val CALL_PREFS = "weldaro_call_state"
    private const val KEY_DECLINED_CALL_ID = "declined_call_id"
    private const val KEY_DECLINED_CALL_UNTIL = "declined_call_until"
    private const val DEFAULT_WEB_URL = "https://app.example/"
    const val INCOMING_CALL_NOTIFICATION_ID = 730073

    /**
     * Only one id is kept, so each new decline overwrites the previous one; it expires 120,000 ms
     * (two minutes) after the call. Blank ids are not stored.
     */
    fun markCallDeclined(context: Context, rawCallId: String?) {
      val normalized = rawCallId?.trim().orEmpty()
      if (normalized.isEmpty()) return
      context.getSharedPreferences(CALL_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_DECLINED_CALL_ID, normalized)
        .putLong(KEY_DECLINED_CALL_UNTIL, System.currentTimeMillis() + 120_000L)
        .apply()
    }

    /**
     * True only when the trimmed id equals the stored one and its expiry is still in the future; a
     * blank id is always false.
     */
    fun isCallRecentlyDeclined(context: Context, rawCallId: String?): Boolean {
      val normalized = rawCallId?.trim().orEmpty()
      if (normalized.isEmpty()) return false
      val prefs = context.getSharedPreferences(CALL_PREFS, Context.MODE_PRIVATE)
      return prefs.getString(KEY_DECLINED_CALL_ID, "") == normalized &&
        prefs.getLong(KEY_DECLINED_CALL_UNTIL, 0L) > System.currentTimeMillis()
    }

    /**
     * Stops the ringing service directly, then broadcasts ACTION_REMOTE_DISMISS within this
     * package so an open screen for the same or an unknown call id closes itself.
     */
    fun dismissIncomingCall(
      context: Context,
      rawCallId: String?,
      notificationId: Int = INCOMING_CALL_NOTIFICATION_ID
    ) {
      CallRingingService.stop(context, notificationId)
      context.sendBroadcast(Intent(ACTION_REMOTE_DISMISS).apply {
        setPackage(context.packageName)
        putExtra(EXTRA_CALL_ID, rawCallId?.trim().orEmpty())
        putExtra(EXTRA_NOTIFICATION_ID, notificationId)
      })
    }
    const val EXTRA_CALL_URL = "call_url"
    const val EXTRA_CALL_ID = "call_id"
    const val EXTRA_CALL_UUID = "call_uuid"
    const val EXTRA_CALLER_NAME = "caller_name"
    const val EXTRA_CALLER_HANDLE = "caller_handle"
    const val EXTRA_CALLER_AVATAR = "caller_avatar"
    const val EXTRA_CALL_TYPE = "call_type"
    const val EXTRA_NOTIFICATION_ID = "notification_id"
    const val EXTRA_RINGING_BY_SERVICE = "ringing_by_service"
    /**
     * 60,000 ms is one minute of ringing before autoDeclineRunnable fires.
     */
    private const val CALL_TIMEOUT_MS = 60_000L
  }

}
