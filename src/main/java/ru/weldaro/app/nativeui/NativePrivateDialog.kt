package ru.weldaro.app.nativeui

import org.json.JSONObject

/**
 * Holds one row of a private conversation list: the other user, a message preview and an unread
 * count, built from JSON.
 */
data class NativePrivateDialog(
    val peerId: Int, val username: String, val fullName: String?, val avatarUrl: String?,
    val preview: String?, val unreadCount: Int,
) {
    companion object {
        fun fromJson(json: JSONObject): NativePrivateDialog {
            // Accepts a nested "peer" object or flat fields. The id falls back to top-level peerId
            // and then 0, and blank name, avatar or preview become null.
            val peer = json.optJSONObject("peer") ?: json
            return NativePrivateDialog(
                peer.optInt("id", json.optInt("peerId")), peer.optString("username"),
                peer.optString("fullName").ifBlank { null }, peer.optString("avatarUrl").ifBlank { null },
                json.optString("lastBodyPreview").ifBlank { null }, json.optInt("unreadCount"),
            )
        }
    }
}
