/*
 * Reads avatar and cover URLs from a JSON response; a missing key yields an empty string rather
 * than null.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

data class NativeAvatarResult(
    val avatarUrl: String,
    val coverUrl: String = ""
) {
    companion object {
        fun fromJson(json: JSONObject): NativeAvatarResult =
            NativeAvatarResult(
                avatarUrl = json.optString("avatarUrl"),
                coverUrl = json.optString("coverUrl")
            )
    }
}
