/*
 * Maps a user JSON object to NativeAuthUser, reading every field with org.json opt getters so that
 * absent keys do not throw.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

data class NativeAuthUser(
    val id: Int,
    val username: String,
    val fullName: String?,
    val avatarUrl: String?,
    val primaryRole: String?,
    val roles: List<String>
) {
    companion object {
        fun fromJson(json: JSONObject): NativeAuthUser =
            NativeAuthUser(
                id = json.optInt("id"),
                username = json.optString("username"),
                fullName = json.optString("fullName").takeIf { it.isNotBlank() },
                avatarUrl = json.optString("avatarUrl").takeIf { it.isNotBlank() },
                primaryRole = json.optString("primaryRole").takeIf { it.isNotBlank() },
                roles = json.optJSONArray("roles").toStringList()
            )
    }
}
