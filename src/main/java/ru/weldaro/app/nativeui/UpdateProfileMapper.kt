/*
 * Maps the JSON object to a NativeActionResult using NativeActionResult.fromJson, without further
 * handling.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object UpdateProfileMapper : (JSONObject) -> NativeActionResult {
    override fun invoke(it: JSONObject): NativeActionResult = NativeActionResult.fromJson(it)
}
