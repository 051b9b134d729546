/*
 * Turns one private-message JSON object into a NativePrivateMessage, reading each field with an
 * opt accessor so a missing key yields 0, false or an empty string instead of throwing.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

data class NativePrivateMessage(
    val id: Long,
    val senderId: Int,
    val receiverId: Int,
    val isMine: Boolean,
    val isRead: Boolean,
    val createdAt: String,
    val text: String,
    val attachments: List<NativeAttachment>
) {
    companion object {
        /**
         * The Elvis branch runs only when body is not an object, so {"body":"hi"} gives hi;
         * attachments come only from an object body.
         */
        fun fromJson(json: JSONObject): NativePrivateMessage = NativePrivateMessage(
            id = json.optLong("id"),
            senderId = json.optInt("senderId"),
            receiverId = json.optInt("receiverId"),
            isMine = json.optBoolean("isMine"),
            isRead = json.optBoolean("isRead"),
            createdAt = json.optString("createdAt"),
            // body.text, or a plain "body" string, then the top-level "text"
            text = json.optJSONObject("body")
                ?.optString("text")
                ?.ifBlank { json.optString("text") }
                ?: (json.opt("body") as? String).orEmpty().ifBlank { json.optString("text") },
            attachments = json.optJSONObject("body")?.optJSONArray("attachments").toAttachments()
        )
    }
}
