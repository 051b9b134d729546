/*
 * Parses one page of a room's messages and its hasMore flag, handing each item to
 * NativeChatMessage.fromJson.
 */
package ru.weldaro.app.nativeui

import org.json.JSONArray
import org.json.JSONObject

data class NativeChatThread(
    val roomId: Int,
    val hasMore: Boolean,
    val items: List<NativeChatMessage>,
) {
    companion object {
        fun fromJson(json: JSONObject): NativeChatThread {
            // A missing items array gives an empty list, and a non-object entry is parsed from an
            // empty object, giving a message with id 0 and empty text.
            val itemsJson = json.optJSONArray("items") ?: JSONArray()
            return NativeChatThread(
                roomId = json.optInt("roomId"),
                hasMore = json.optBoolean("hasMore"),
                items = (0 until itemsJson.length()).map { index ->
                    NativeChatMessage.fromJson(itemsJson.optJSONObject(index) ?: JSONObject())
                },
            )
        }
    }
}
