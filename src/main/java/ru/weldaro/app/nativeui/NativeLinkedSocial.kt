/*
 * Holds one linked social account built from a server JSON object. `fromJson` reads the
 * provider-prefixed keys into the fields.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

data class NativeLinkedSocial(
    val id: Long,
    val provider: String,
    val username: String?,
    val fullName: String?,
    val avatarUrl: String?,
) {
    companion object {
        /**
         * Missing values become 0 for id and "" for provider through org.json's opt defaults.
         */
        fun fromJson(json: JSONObject): NativeLinkedSocial = NativeLinkedSocial(
            id = json.optLong("id"),
            provider = json.optString("provider"),
            username = json.optNullableString("providerUsername"),
            fullName = json.optNullableString("providerFullName"),
            avatarUrl = json.optNullableString("providerAvatarUrl"),
        )
    }
}
