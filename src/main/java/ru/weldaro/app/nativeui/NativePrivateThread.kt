/*
 * Builds a thread of private messages from JSON, parsing each entry of items with
 * NativePrivateMessage.fromJson.
 */
package ru.weldaro.app.nativeui

import org.json.JSONArray
import org.json.JSONObject

data class NativePrivateThread(
    val peerId: Int,
    val hasMore: Boolean,
    val items: List<NativePrivateMessage>
) {
    companion object {
        fun fromJson(json: JSONObject): NativePrivateThread {
            val arr = json.optJSONArray("items") ?: JSONArray()
            return NativePrivateThread(
                peerId = json.optInt("peerId"),
                hasMore = json.optBoolean("hasMore"),
                items = buildList {
                    for (i in 0 until arr.length()) {
                        // A non-object entry becomes an all-default message, so items keeps one
                        // element per array slot; a missing items array gives an empty list.
                        add(NativePrivateMessage.fromJson(arr.optJSONObject(i) ?: JSONObject()))
                    }
                }
            )
        }
    }
}
