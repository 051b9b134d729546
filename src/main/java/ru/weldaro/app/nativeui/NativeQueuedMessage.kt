/*
 * Converts a queued message and its attachments to and from a JSONObject, with attachment
 * conversion handed to NativeQueuedAttachment; fromJson reads back the keys toJson writes.
 */
package ru.weldaro.app.nativeui

import org.json.JSONArray
import org.json.JSONObject

data class NativeQueuedMessage(
    val clientMessageId: String,
    val targetType: String,
    val targetId: Int,
    val text: String,
    val parentId: Long?,
    val attachments: List<NativeQueuedAttachment>
) {
    /**
     * A null parentId is passed to put, which in org.json removes the key, so fromJson finds it
     * absent and restores null.
     */
    fun toJson() = JSONObject()
        .put("clientMessageId", clientMessageId)
        .put("targetType", targetType)
        .put("targetId", targetId)
        .put("text", text)
        .put("parentId", parentId)
        .put("attachments", JSONArray().apply { attachments.forEach { put(it.toJson()) } })

    companion object {
        fun fromJson(json: JSONObject): NativeQueuedMessage {
            val attachments = json.optJSONArray("attachments") ?: JSONArray()
            // Missing keys fall back to the opt defaults: empty strings and targetId 0, while
            // parentId becomes null rather than 0; an attachments slot that is not an object
            // becomes an empty JSONObject.
            return NativeQueuedMessage(
                clientMessageId = json.optString("clientMessageId"),
                targetType = json.optString("targetType"),
                targetId = json.optInt("targetId"),
                text = json.optString("text"),
                parentId = if (json.has("parentId") && !json.isNull("parentId")) json.optLong("parentId") else null,
                attachments = List(attachments.length()) { index ->
                    NativeQueuedAttachment.fromJson(attachments.optJSONObject(index) ?: JSONObject())
                }
            )
        }
    }
}
