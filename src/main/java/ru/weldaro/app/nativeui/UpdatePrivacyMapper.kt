/*
 * Converts the JSON object into a NativeActionResult through NativeActionResult.fromJson, without
 * further handling.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object UpdatePrivacyMapper : (JSONObject) -> NativeActionResult {
    override fun invoke(it: JSONObject): NativeActionResult = NativeActionResult.fromJson(it)
}
