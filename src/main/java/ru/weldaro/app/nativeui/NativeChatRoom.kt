/*
 * Builds a chat room value from JSON with lenient opt getters, so a missing id becomes 0 and
 * missing strings become empty.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

data class NativeChatRoom(
    val id: Int,
    val title: String,
    val description: String?,
    val avatarUrl: String?,
) {
    companion object {
        fun fromJson(json: JSONObject): NativeChatRoom {
            // A blank title falls back to "name", and a blank description or avatar becomes null.
            return NativeChatRoom(
                id = json.optInt("id"),
                title = json.optString("title").ifBlank { json.optString("name") },
                description = json.optString("description").ifBlank { null },
                avatarUrl = json.optString("avatarUrl").ifBlank { null },
            )
        }
    }
}
