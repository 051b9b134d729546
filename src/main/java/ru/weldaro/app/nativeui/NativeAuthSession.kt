/*
 * Builds an authentication session from a server JSON object and hands the nested user object to
 * NativeAuthUser.fromJson.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

data class NativeAuthSession(
    val accessToken: String,
    val expiresAtUtc: String?,
    val user: NativeAuthUser?,
    val refreshToken: String? = null,
    val rememberMe: Boolean = true
) {
    companion object {
        fun fromJson(json: JSONObject): NativeAuthSession =
            NativeAuthSession(
                accessToken = json.optString("accessToken"),
                expiresAtUtc = json.optString("expiresAtUtc").takeIf { it.isNotBlank() },
                user = json.optJSONObject("user")?.let(NativeAuthUser::fromJson),
                refreshToken = json.optString("refreshToken").takeIf { it.isNotBlank() },
                rememberMe = json.optBoolean("rememberMe", true)
            )
    }
}
