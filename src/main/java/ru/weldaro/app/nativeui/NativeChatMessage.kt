/*
 * Builds an immutable chat message from one JSON object, reading the author and body sub-objects
 * and filling absent fields with defaults instead of throwing.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

data class NativeChatMessage(
    val id: Long,
    val userId: Int,
    val authorName: String,
    val authorAvatarUrl: String?,
    val createdAt: String,
    val text: String,
    val parentId: Long?,
    val reactions: List<NativeReaction>,
    val attachments: List<NativeAttachment>,
) {
    companion object {
        fun fromJson(json: JSONObject): NativeChatMessage {
            // A missing author becomes an empty object, so authorName comes out empty and the
            // avatar null.
            val author = json.optJSONObject("author") ?: JSONObject()
            // Body may stay null, which leaves text empty; a blank text falls back to the body's
            // preview.
            val body = json.optJSONObject("body")
            // parentId is null when the key is absent or JSON null, because optLong alone would
            // return 0 for both.
            return NativeChatMessage(
                id = json.optLong("id"),
                userId = json.optInt("userId"),
                authorName = author.optString("fullName").ifBlank { author.optString("username") },
                authorAvatarUrl = author.optString("avatarUrl").ifBlank { null },
                createdAt = json.optString("createdAt"),
                text = body?.optString("text").orEmpty().ifBlank { body?.optString("preview").orEmpty() },
                parentId = if (json.has("parentId") && !json.isNull("parentId")) json.optLong("parentId") else null,
                reactions = json.optJSONArray("reactions").toReactions(),
                attachments = body?.optJSONArray("attachments").toAttachments(),
            )
        }
    }
}
