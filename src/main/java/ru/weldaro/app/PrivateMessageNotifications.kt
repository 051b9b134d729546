/*
 * Builds and posts private-message notifications with an inline reply action, and keeps per-owner,
 * per-sender mute flags and last-shown ids in a private SharedPreferences file. show checks the
 * notification permission and that the message is addressed to the account in the current token.
 * It also checks that the sender is not muted and, for new messages, lets shouldNotify compare the
 * message id with the last one shown. It then posts a single notification per owner and sender
 * pair, replacing the previous one. show and setEnabled are synchronized on the object.
 */
package ru.weldaro.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import org.json.JSONObject
import ru.weldaro.app.nativeui.NativePrivateMessageInbox
import ru.weldaro.app.nativeui.NativeSessionStore

object PrivateMessageNotifications {

    /**
     * Action matched by PrivateMessageReplyReceiver. That receiver reads the typed text under the
     * REPLY_TEXT key.
     */
    const val ACTION_REPLY = "ru.dvizhenie73.app.REPLY_PRIVATE"
    const val REPLY_TEXT = "private_reply_text"

    /**
     * Takes the token's second segment, decodes it as URL-safe Base64 without wrapping, and reads
     * "sub" or, if that is blank, a fallback identity claim. A missing segment or any exception
     * yields an empty string.
     */
    fun owner(token: String): String = runCatching {
        val payload = token.split(*charArrayOf()).getOrNull(1) ?: return@runCatching ""
        val bytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP)
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        json.optString("sub").ifBlank {
            json.optString("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier")
        }
    }.getOrDefault("")

    private fun preferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("private-message-alerts", Context.MODE_PRIVATE)
    }

    /**
     * The same owner and sender always give the same id, so a newer message or a reply status
     * replaces the earlier notification. The mask keeps the hash's low 28 bits and sets bit 29,
     * e.g. raw 0xF1234567 becomes 0x21234567.
     */
    private fun notificationId(owner: String, senderId: Int): Int {
        val raw = "private:$owner:$senderId".hashCode()
        return 0x20000000 or (raw and 0x0fffffff)
    }

    @Synchronized
    fun setEnabled(context: Context, owner: String, peer: Int, enabled: Boolean) {
        // A blank owner, a non-positive peer or the owner's own id stores nothing.
        if (owner.isBlank() || peer <= 0 || owner == peer.toString()) return
        preferences(context).edit()
            .putBoolean("enabled:$owner:$peer", enabled)
            .apply()
        // Muting also removes the notification currently shown for that sender.
        if (!enabled) NotificationManagerCompat.from(context).cancel(notificationId(owner, peer))
    }

    private fun ensureMessageChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is, so its sound and importance are set only when it
        // is first created.
        if (manager.getNotificationChannel("") != null) return

        val channel = NotificationChannel(
            "",
            "Движение73 — сообщения",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Личные сообщения и уведомления Движение73"
            enableVibration(true)
            setSound(
                Uri.parse("android.resource://${context.packageName}/${R.raw.weldaro_message}"),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            )
        }
        manager.createNotificationChannel(channel)
    }

    @Synchronized
    fun show(
        context: Context,
        payload: Map<String, String>,
        title: String,
        body: String,
        fallbackUrl: String,
        replyText: String? = null,
        sent: Boolean = false
    ) {
        // From Android 13, posting needs POST_NOTIFICATIONS. Without it the call returns silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val senderId = payload["senderId"]?.toIntOrNull()?.takeIf { it > 0 } ?: return
        val ownerId = owner(NativeSessionStore(context).accessForRequest(""))
        val recipientId = payload["recipientId"].orEmpty()
        // A message for a different account than the current token's owner is dropped.
        if (recipientId.isBlank() || ownerId != recipientId) return
        val prefs = preferences(context)
        // Senders are enabled by default; only setEnabled(false) stores a mute.
        if (!prefs.getBoolean("enabled:$ownerId:$senderId", true)) return
        val messageId = payload["messageId"]?.toLongOrNull() ?: return
        val shownKey = "shown:$ownerId:$senderId"
        // Reply status updates (replyText set) skip the duplicate check, so they are posted even
        // for an id that was already shown.
        if (replyText == null &&
            !NativePrivateMessageInbox.shouldNotify(
                ownerId,
                payload["recipientId"].orEmpty(),
                senderId,
                messageId,
                prefs.getLong(shownKey, 0L)
            )
        ) return

        ensureMessageChannel(context)
        // The thread path ends with the sender's id, e.g. peerId=42 for sender 42.
        val url = "".trimEnd(*charArrayOf()) + "/messages/thread?peerId=$senderId"
        val notificationId = notificationId(ownerId, senderId)
        val open = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity instead of
            // stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            data = Uri.parse(url)
            putExtra("open_url", url)
        }
        // Using the notification id as the request code gives each sender its own PendingIntent,
        // and UPDATE_CURRENT refreshes its extras.
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationId,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val reply = Intent(context, PrivateMessageReplyReceiver::class.java).apply {
            action = ACTION_REPLY
            data = Uri.parse("dvizhenie73://reply/$notificationId")
            // The payload extras let the receiver check the recipient and sender and rebuild this
            // notification.
            payload.forEach { (key, value) -> putExtra(key, value) }
        }
        val replyIntent = PendingIntent.getBroadcast(
            context,
            notificationId,
            reply,
            PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android S the reply intent must be mutable so the system can add the
                    // RemoteInput results to it.
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                })
        )
        val remoteInput = RemoteInput.Builder(REPLY_TEXT).setLabel("Ваш ответ").apply {
            // After a failed send, the typed text is offered as a choice so it can be sent again.
            if (replyText != null && !sent) setChoices(arrayOf(replyText))
        }.build()
        val replyAction = NotificationCompat.Action.Builder(
            R.drawable.ic_notification,
            "",
            replyIntent
        )
            .addRemoteInput(remoteInput)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setAllowGeneratedReplies(true)
            .build()

        val notification = NotificationCompat.Builder(context, "")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(replyText != null)
            .setGroup("private-messages")
            .addAction(replyAction)
            .apply {
                if (sent && replyText != null) {
                    // A successful reply is shown as history under the message.
                    setRemoteInputHistory(arrayOf(replyText))
                }
            }
            .build()

        try {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
            // The last shown id is stored only for new messages and only after notify succeeded. A
            // SecurityException leaves it unchanged.
            if (replyText == null) prefs.edit().putLong(shownKey, messageId).apply()
        } catch (e: SecurityException) {
        }
    }
}
