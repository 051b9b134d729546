/*
 * Parses the captcha settings for one page, including its list of social providers.
 */
package ru.weldaro.app.nativeui

import org.json.JSONArray
import org.json.JSONObject

data class NativeCaptchaConfig(
    val page: String,
    val enabled: Boolean,
    val siteKey: String,
    val socialProviders: JSONArray = JSONArray()
) {
    companion object {
        fun fromJson(json: JSONObject): NativeCaptchaConfig =
            NativeCaptchaConfig(
                page = json.optString("page"),
                enabled = json.optBoolean("enabled"),
                siteKey = json.optString("siteKey"),
                socialProviders = json.optJSONArray("socialProviders") ?: JSONArray()
            )
    }
}
