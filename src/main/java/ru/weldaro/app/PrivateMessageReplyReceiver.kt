/*
 * Handles the inline reply from a private message notification. It reads the typed text and checks
 * that the current token's owner is the message's recipient. It then sends the reply on a worker
 * thread while goAsync keeps the broadcast open. The outcome replaces the original notification
 * with a sent or failed status through PrivateMessageNotifications.show, and finish is called on
 * every path.
 */
package ru.weldaro.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import org.json.JSONObject
import ru.weldaro.app.nativeui.NativeNotificationReply
import ru.weldaro.app.nativeui.NativeSessionStore

class PrivateMessageReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != PrivateMessageNotifications.ACTION_REPLY) return
        // The text is trimmed and cut to 4000 characters. Missing results or blank text end here,
        // before any network work.
        val input = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(PrivateMessageNotifications.REPLY_TEXT)
            ?.toString()
            ?.trim()
            ?.take(4_000)
            .orEmpty()
        if (input.isBlank()) return

        // These extras were put on the intent by PrivateMessageNotifications.show from its
        // payload.
        val payload = listOf("senderId", "senderName", "recipientId", "messageId")
            .associateWith { intent.getStringExtra(it).orEmpty() }
        val access = NativeSessionStore(context).accessForRequest("")
        val tokenOwner = PrivateMessageNotifications.owner(access)
        // A reply is sent only when the current token belongs to the message's recipient.
        if (tokenOwner != payload["recipientId"]) return

        val senderId = payload["senderId"]?.toIntOrNull()?.takeIf { it > 0 } ?: return
        // Keeps the broadcast pending until finish runs in the finally block.
        val pending = goAsync()
        Thread {
            try {
                // Derived from recipient, sender, message id and text, and sent as clientMessageId
                // together with the text.
                val clientId = NativeNotificationReply.clientId(
                    payload["recipientId"].orEmpty(),
                    senderId,
                    payload["messageId"].orEmpty(),
                    input
                )
                val body = JSONObject()
                    .put("text", input)
                    .put("clientMessageId", clientId)
                    .toString()
                val response = NativeNotificationReply.send("", access, senderId, body)
                // Если токен сменился за время отправки, уведомление не обновляется.
                val latestAccess = NativeSessionStore(context).readAccessToken()
                if (latestAccess != access) return@Thread
                // Success needs a 2xx status and a positive number read from the response body. A
                // parse error counts as failure.
                val success = response.first in 200..299 &&
                    runCatching { JSONObject(response.second).optLong("") > 0 }.getOrDefault(false)
                // Posts under the same owner and sender id, replacing the message notification.
                // The typed text becomes history on success or a retry choice on failure.
                PrivateMessageNotifications.show(
                    context = context,
                    payload = payload,
                    title = if (success) "Ответ отправлен" else "Ответ не отправлен",
                    body = if (success) {
                        "Сообщение доставлено на сервер."
                    } else {
                        "Проверьте подключение и повторите ответ."
                    },
                    fallbackUrl = "",
                    replyText = input,
                    sent = success
                )
            } finally {
                // Also runs after the early return on a token change, so the broadcast always
                // completes.
                pending.finish()
            }
        }.start()
    }
}
