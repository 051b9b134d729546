/*
 * Converts a JSON object into a NativeCaptchaConfig through NativeCaptchaConfig.fromJson, adding
 * no logic of its own.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object CaptchaConfigMapper : (JSONObject) -> NativeCaptchaConfig {
    override fun invoke(it: JSONObject): NativeCaptchaConfig = NativeCaptchaConfig.fromJson(it)
}
