/*
 * Builds a user profile from a JSON object through fromJson. Only the id and username are
 * non-nullable; every other field may be null.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

data class NativeProfile(
    val id: Int,
    val username: String,
    val fullName: String?,
    val email: String?,
    val phone: String?,
    val avatarUrl: String?,
    val about: String?,
    val telegram: String?,
    val vkUrl: String?,
    val maxContact: String?,
    val sex: String?,
    val birthdate: String?,
    val heightCm: Double?,
    val goalSummary: String?,
) {
    companion object {
        /**
         * The about field is read from the aboutText key, and a missing id becomes 0. heightCm
         * stays null unless the key exists with a non-null value; a non-numeric value there yields
         * NaN.
         */
        fun fromJson(json: JSONObject) = NativeProfile(
            id = json.optInt("id"),
            username = json.optString("username"),
            fullName = json.optNullableString("fullName"),
            email = json.optNullableString("email"),
            phone = json.optNullableString("phone"),
            avatarUrl = json.optNullableString("avatarUrl"),
            about = json.optNullableString("aboutText"),
            telegram = json.optNullableString("telegram"),
            vkUrl = json.optNullableString("vkUrl"),
            maxContact = json.optNullableString("maxContact"),
            sex = json.optNullableString("sex"),
            birthdate = json.optNullableString("birthdate"),
            heightCm = json.takeIf { it.has("heightCm") && !it.isNull("heightCm") }?.optDouble("heightCm"),
            goalSummary = json.optNullableString("goalSummary"),
        )
    }
}
